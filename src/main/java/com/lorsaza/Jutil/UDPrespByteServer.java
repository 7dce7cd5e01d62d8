/*
 * Abstract UDP request/reply server thread. A subclass supplies the port through setPort, optional
 * fallback ports through setOtherPorts, and process, which turns the received bytes into a reply.
 * run binds once, then repeats receive, process and reply, sending the reply back to the sender's
 * address and port. An IOException ends the loop, after which the socket is closed and hasMoreWork
 * is cleared.
 */
package com.lorsaza.Jutil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

abstract public class UDPrespByteServer extends Thread
{
	/**
	 * Size of the receive buffer, which run allocates again for every datagram, so a change takes
	 * effect at the next receive. Datagrams longer than this are cut to this length.
	 */
	int max_size = 4096;
    protected int port;
    protected InetAddress remote_address;
    protected int remote_port;
    protected boolean hasMoreWork = false;
    protected long received_octets = 0;

    /**
     * Called once, at the start of run, to get the primary port.
     */
    public abstract int  setPort();

    public int[]  setOtherPorts(){return null;}

    public void DoWhileBindError(){}

    public final void setMaxSize(int x){max_size = x;}

    public abstract byte[] process(byte[]str,int len);

    public final InetAddress getRemoteAddress() { return remote_address; }

    public final int getRemotePort() { return remote_port; }

    public final int getServerPort() { return port; }

    public final boolean hasMoreWork(){return hasMoreWork;}

    public final void run()
    {
        DatagramSocket Socket=null;
        port = this.setPort();
        try
        {
            Socket = new DatagramSocket(port);
        }catch(Exception e)
        {
            // primary port busy: try the fallback ports in order
            int[] ports = this.setOtherPorts();
            if(ports == null || ports.length == 0)
            {
               this.DoWhileBindError();
               return ;
            }
            for(int i=0;i<ports.length;i++)
            {
                port = ports[i];
                try{
                    Socket = new DatagramSocket(port);
                    break;
                }catch(Exception e1)
                {
                    // Only a failure on the last fallback port calls DoWhileBindError; an earlier
                    // success breaks out with Socket bound.
                    if(i==ports.length-1)
                    {
                       this.DoWhileBindError();
                       return;
                    }
                }
            }
        }
        // True while the receive loop is running; set back to false after the socket is closed.
        hasMoreWork = true;
        while(true)
        {
            byte[] buf;
            DatagramPacket packet;
            try{
                buf = new byte[this.max_size];
                packet = new DatagramPacket(buf,buf.length);
                Socket.receive(packet);
                // The whole buffer is passed to process, but only the first packet.getLength()
                // bytes belong to this datagram.
                buf = packet.getData();
                received_octets+= packet.getLength();
                // These fields are overwritten on every receive, so getRemoteAddress and
                // getRemotePort give the sender of the datagram now being processed.
                remote_address = packet.getAddress();
                remote_port=packet.getPort();
            }catch(IOException e )
            {
                // An IOException stops the server; any other error skips this datagram after a 100
                // ms pause.
                e.printStackTrace();break;
            }catch(Exception e )
            {
                e.printStackTrace();Sleep(100);continue;
            }
            byte[] ret;
            try{
                ret = process(buf,packet.getLength());
            }catch(Exception e )
            {
                e.printStackTrace();continue;
            }
            // A null or empty reply means nothing is sent back.
            if(ret == null ||ret.length ==0) continue;
            try
            {

                DatagramPacket packet2=new DatagramPacket(ret,ret.length,remote_address,remote_port);
                Socket.send(packet2);
            }catch(IOException e )
            {
                // A send IOException also stops the server, while other send errors only drop this
                // reply.
                e.printStackTrace();break;
            }catch(Exception e )
            {
                e.printStackTrace();
                continue;
            }
        }
        try{Socket.close();}catch(Exception e3){ }
        hasMoreWork = false;
    }
    private void Sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
