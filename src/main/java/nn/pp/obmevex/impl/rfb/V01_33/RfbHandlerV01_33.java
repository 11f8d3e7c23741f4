/*
 * Overrides only getVersion to report 2; all other behaviour comes from the V01_32 handler.
 */
package nn.pp.obmevex.impl.rfb.V01_33;

import nn.pp.obmevex.impl.rfb.V01_32.RfbHandlerV01_32;

public class RfbHandlerV01_33 extends RfbHandlerV01_32{
    @Override
    public final int getVersion(){
        return 2;
    }
}
