/*
 * Subclass of FtpProtocolException that carries only a message.
 */
package com.lorsaza.Jutil;

class FtpConnectException extends FtpProtocolException{
      FtpConnectException(String m){
             super(m);
      }
}
