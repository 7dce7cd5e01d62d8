/*
 * Another message-only subclass of FtpProtocolException.
 */
package com.lorsaza.Jutil;

class FtpLoginException extends FtpProtocolException{
      FtpLoginException(String m){
             super(m);
      }
}
