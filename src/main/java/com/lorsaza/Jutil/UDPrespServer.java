/*
 * Abstract UDP request/reply server thread for text. The subclass gives the port through setPort,
 * optional fallback ports through setOtherPorts, and process, which maps each received string to a
 * reply. run binds once, then loops: it decodes a datagram, calls process and sends any reply back
 * to the sender. An IOException ends the loop, after which the socket is closed, DoWhileEnd runs
 * and hasMoreWork is cleared.
 */
package com.lorsaza.Jutil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

abstract public class UDPrespServer extends Thread
{
	/**
	 * Receive buffer length; datagrams longer than this are cut to this many bytes before they are
	 * decoded.
	 */
	int max_size = 4096;
    protected int port;
    protected InetAddress remote_address;
    protected int remote_port;
    protected boolean hasMoreWork = false;
    protected long received_octets = 0;

    public abstract int  setPort();

    public int[]  setOtherPorts(){return null;}

    public void DoWhileBindError(){}

    /**
     * Hook called after the loop ends and the socket is closed; a failed bind returns early and
     * does not call it.
     */
    public void DoWhileEnd(){}

    public final void setMaxSize(int x){max_size = x;}

    public abstract String process(String str);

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
        hasMoreWork = true;
        while(true)
        {
            String cmd;
            try{
                byte[] buf = new byte[this.max_size];
                DatagramPacket packet = new DatagramPacket(buf,buf.length);
                Socket.receive(packet);
                buf = packet.getData();
                // Decodes only the received length with the platform default charset; the reply is
                // encoded the same way.
                cmd = new String(buf,0,packet.getLength());
                received_octets+= packet.getLength();
                remote_address = packet.getAddress();
                // These fields hold the sender of the current datagram, so process can read them
                // through getRemoteAddress and getRemotePort.
                remote_port=packet.getPort();
            }catch(IOException e )
            {
                // An IOException stops the server; other receive errors pause for 100 ms and wait
                // for the next datagram.
                e.printStackTrace();break;
            }catch(Exception e )
            {
                e.printStackTrace();Sleep(100);continue;
            }
            String ret;
            try{
                ret = process(cmd);
            }catch(Exception e )
            {
                e.printStackTrace();continue;
            }
            // A null or empty reply means nothing is sent back.
            if(ret == null ||ret.equals("")) continue;
            try
            {
            	byte[] buf = ret.getBytes();
                DatagramPacket packet2=new DatagramPacket(buf,buf.length,remote_address,remote_port);
                Socket.send(packet2);
            }catch(IOException e )
            {
                // A send IOException ends the loop; other send errors drop only this reply.
                e.printStackTrace();break;
            }catch(Exception e )
            {
                e.printStackTrace();
                continue;
            }
        }
        try{Socket.close();}catch(Exception e3){ }
        this.DoWhileEnd();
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
