/*
 * Message-only IOException subclass; catching it covers both subclasses as well.
 */
package com.lorsaza.Jutil;

import java.io.IOException;

class FtpProtocolException extends IOException{
      FtpProtocolException(String m){
             super(m);
      }
}
