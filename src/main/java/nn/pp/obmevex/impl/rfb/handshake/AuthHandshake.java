/*
 * Sends the fixed 11-byte authentication prefix. sendAuth copies its ISO-8859-1 bytes into a
 * buffer, adds them to this message, then hands the message to the output stream, and any failure
 * is rethrown unchanged.
 */
package nn.pp.obmevex.impl.rfb.handshake;

import nn.pp.loader.CountingDataOutputStream;
import nn.pp.text.loader.Message;

public final class AuthHandshake extends Message{
    public final void sendAuth(CountingDataOutputStream outputStream){
        byte[] buf;

        try{
            buf=new byte[11];
            System.arraycopy("e-RIC AUTH=".getBytes("ISO-8859-1"),0,buf,0,11);
            write(buf);

            outputStream.writeWith(this);
        }catch (Throwable thrown){
            throw rethrow(thrown);
        }
    }

    // Passes checked exceptions on without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
        throws T{
        throw (T)thrown;
    }
}
