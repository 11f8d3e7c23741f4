/*
 * Reads and writes a 16-byte version line made of ten fixed prefix characters, two digits, a dot,
 * two digits and a newline. readVersion checks every position, stores the parsed numbers in the
 * public fields, and otherwise throws ConsoleException. writeVersion builds the same shape from
 * its arguments and sends it.
 */
package nn.pp.obmevex.impl.rfb.handshake;

import nn.pp.obmevex.ConsoleException;
import nn.pp.text.Localization;
import nn.pp.loader.CountingDataInputStream;
import nn.pp.loader.CountingDataOutputStream;
import nn.pp.text.loader.Message;

public final class VersionHandshake extends Message{
    public int majorVersion;
    public int minorVersion;

    public final void readVersion(CountingDataInputStream inputStream){
        byte[] versionBytes;
        String versionLine;

        try{
            versionBytes=new byte[16];
            inputStream.readFully(versionBytes);
            versionLine=new String(versionBytes);
            if (versionLine.substring(0,10).equals("e-RIC RFB xx.xx\n".
                substring(0,10)))
                if ((versionBytes[10]>='0')&&(versionBytes[10]<='9')&&
                    (versionBytes[11]>='0')&&(versionBytes[11]<='9')&&
                    (versionBytes[12]=='.')&&
                    (versionBytes[13]>='0')&&(versionBytes[13]<='9')&&
                    (versionBytes[14]>='0')&&(versionBytes[14]<='9')&&
                    (versionBytes[15]=='\n')){
                    // Example: a line ending in "01.32\n" gives majorVersion 1 and minorVersion
                    // 32.
                    majorVersion=(versionBytes[10]-'0')*10+(versionBytes[11]-'0');
                    minorVersion=(versionBytes[13]-'0')*10+(versionBytes[14]-'0');
                }else throw new ConsoleException(Localization.translate(
                    "Device hasn't a valid server version (protocol error)"));
            else throw new ConsoleException(Localization.translate(
                "Device hasn't a valid server version (protocol error)"));
        }catch (Throwable thrown){
            throw rethrow(thrown);
        }
    }

    /**
     * Builds the line from its arguments and leaves the fields alone. Values 0 to 9 get a leading
     * zero so the line stays at 16 bytes, while a value of 100 or more produces three digits and a
     * longer line.
     */
    public final void writeVersion(CountingDataOutputStream outputStream,
        int majorVersion,int minorVersion){
        String majorText,minorText,response;

        majorText=""+majorVersion;
        if (majorVersion<10) majorText="0"+majorText;
        minorText=""+minorVersion;
        if (minorVersion<10) minorText="0"+minorText;
        response="e-RIC RFB xx.xx\n".substring(0,10)+majorText+"."+
            minorText+"\n";
        write(response.getBytes());

        outputStream.writeWith(this);
    }

    // Passes checked exceptions on without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
        throws T{
        // The cast is unchecked and erased, so the original throwable propagates as it is. The
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T)thrown;
    }
}
