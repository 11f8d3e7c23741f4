/*
 * Supplies the codec tables and encoding numbers for this protocol level on top of RfbCodecV01_30.
 * initTables fills three inherited tables that refer to each other: option presets, the desktop
 * modes each encoding allows, and the encodings each desktop mode allows. getSubsamplings offers
 * chroma choices that depend on the inherited useSubframing flag. encodingValue turns one
 * encoding, desktop mode and subsampling into a single integer, with a base code in the low bits
 * and a quality or depth level from bit 12 up. Every encoding and mode pair named in the option
 * presets is one that encodingValue accepts.
 */
package nn.pp.obmevex.impl.rfb.V01_32;

import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

import nn.pp.obmevex.DeviceController.Subsampling;
import nn.pp.obmevex.DeviceController.Desktop;
import nn.pp.obmevex.DeviceController.Encoding;
import nn.pp.obmevex.DeviceController.Option;
import remote.obmevex.impl.ScreenDispatcher;
import obmevex.impl.rfb.V01_22.RfbCodecV01_22.ColorModeProfile;
import obmevex.impl.rfb.V01_22.RfbCodecV01_22.EncodingProfile;
import obmevex.impl.rfb.V01_22.RfbCodecV01_22.OptionProfile;
import obmevex.impl.rfb.V01_30.RfbCodecV01_30;

public final class RfbCodecV01_32 extends RfbCodecV01_30{
    public RfbCodecV01_32(Logger logger,
        ScreenDispatcher screenDispatcher){
        super(logger,screenDispatcher);
    }
    
    /**
     * Builds a new list on each call, so a caller can change it without affecting this codec. With
     * useSubframing set it lists SUB_420, SUB_422 and SUB_444 in that order; otherwise it holds
     * only UNSPECIFIED, so the result is never empty.
     */
    @Override
    public final List<Subsampling> getSubsamplings(){
        List<Subsampling> list;
        
        list=new Vector<Subsampling>();
        if (useSubframing){
            list.add(Subsampling.SUB_420);
            list.add(Subsampling.SUB_422);
            list.add(Subsampling.SUB_444);
        }else list.add(Subsampling.UNSPECIFIED);
        
        return list;
    }
    
    /**
     * Replaces all three tables with new Vectors, so each call drops whatever they held before.
     * The tables must agree with each other: every mode that encodingProfiles lists for an
     * encoding also gets a ColorModeProfile naming that encoding, and encodingValue has a case for
     * each such pair.
     */
    @Override
    protected final void initTables(){
        Vector<Desktop> list;
        Vector<Encoding> encodings;
        
        profileList=new Vector<OptionProfile>();
        // Each preset names an option, the encoding and desktop mode it selects, and a flag that
        // is false in every entry here. The first five presets use JPEG at 24-bit colour, and the
        // last five switch to LOW_BANDWIDTH_MODE with smaller YCbCr or grey modes.
        profileList.add(new OptionProfile(Option.VIDEO,
            Encoding.JPEG_75,Desktop.COLOR_24_BIT,false));
        profileList.add(new OptionProfile(Option.LAN_HICOLOR,
            Encoding.JPEG_90,Desktop.COLOR_24_BIT,false));
        profileList.add(new OptionProfile(Option.LAN,
            Encoding.JPEG_90,Desktop.COLOR_24_BIT,false));
        profileList.add(new OptionProfile(Option.DSL,
            Encoding.JPEG_80,Desktop.COLOR_24_BIT,false));
        profileList.add(new OptionProfile(Option.UMTS,
            Encoding.JPEG_75,Desktop.COLOR_24_BIT,false));
        profileList.add(new OptionProfile(Option.ISDN,
            Encoding.LOW_BANDWIDTH_MODE,Desktop.SUB_YCBCR_444,false));
        profileList.add(new OptionProfile(Option.MODEM,
            Encoding.LOW_BANDWIDTH_MODE,Desktop.SUB_YCBCR_344,false));
        profileList.add(new OptionProfile(Option.MODEM_4BIT,
            Encoding.LOW_BANDWIDTH_MODE,Desktop.GREY_4_BIT,false));
        profileList.add(new OptionProfile(Option.GPRS,
            Encoding.LOW_BANDWIDTH_MODE,Desktop.GREY_3_BIT,false));
        profileList.add(new OptionProfile(Option.GSM,
            Encoding.LOW_BANDWIDTH_MODE,Desktop.GREY_2_BIT,false));

        // All sixteen JPEG profiles share this one Vector, so adding a mode to it would allow that
        // mode for every JPEG level at once.
        list=new Vector<Desktop>();
        list.add(Desktop.COLOR_24_BIT);
        encodingProfiles=new Vector<EncodingProfile>();
        encodingProfiles.add(new EncodingProfile(Encoding.JPEG_92_5,list));
        encodingProfiles.add(new EncodingProfile(Encoding.JPEG_90,list));
        encodingProfiles.add(new EncodingProfile(Encoding.JPEG_85,list));
        encodingProfiles.add(new EncodingProfile(Encoding.JPEG_80,list));
        encodingProfiles.add(new EncodingProfile(Encoding.JPEG_75,list));
        encodingProfiles.add(new EncodingProfile(Encoding.JPEG_70,list));
        encodingProfiles.add(new EncodingProfile(Encoding.JPEG_65,list));
        encodingProfiles.add(new EncodingProfile(Encoding.JPEG_60,list));
        encodingProfiles.add(new EncodingProfile(Encoding.JPEG_50,list));
        encodingProfiles.add(new EncodingProfile(Encoding.JPEG_42,list));
        encodingProfiles.add(new EncodingProfile(Encoding.JPEG_36,list));
        encodingProfiles.add(new EncodingProfile(Encoding.JPEG_31,list));
        encodingProfiles.add(new EncodingProfile(Encoding.JPEG_25,list));
        encodingProfiles.add(new EncodingProfile(Encoding.JPEG_18,list));
        encodingProfiles.add(new EncodingProfile(Encoding.JPEG_12_5,list));
        encodingProfiles.add(new EncodingProfile(Encoding.JPEG_9,list));

        // A new Vector is needed here, because adding to the JPEG list would change what the JPEG
        // profiles allow. Within each group, YCbCr and then grey, the order matches the falling
        // level numbers that encodingValue gives these modes.
        list=new Vector<Desktop>();
        list.add(Desktop.SUB_YCBCR_655);
        list.add(Desktop.SUB_YCBCR_644);
        list.add(Desktop.SUB_YCBCR_555);
        list.add(Desktop.SUB_YCBCR_544);
        list.add(Desktop.SUB_YCBCR_444);
        list.add(Desktop.SUB_YCBCR_433);
        list.add(Desktop.SUB_YCBCR_344);
        list.add(Desktop.SUB_YCBCR_333);
        list.add(Desktop.SUB_YCBCR_244);
        list.add(Desktop.SUB_YCBCR_233);
        list.add(Desktop.GREY_6_BIT);
        list.add(Desktop.GREY_5_BIT);
        list.add(Desktop.GREY_4_BIT);
        list.add(Desktop.GREY_3_BIT);
        list.add(Desktop.GREY_2_BIT);
        encodingProfiles.add(new EncodingProfile(Encoding.LOW_BANDWIDTH_MODE,list));

        // Same order as encodingProfiles, highest quality first.
        encodings=new Vector<Encoding>();
        encodings.add(Encoding.JPEG_92_5);
        encodings.add(Encoding.JPEG_90);
        encodings.add(Encoding.JPEG_85);
        encodings.add(Encoding.JPEG_80);
        encodings.add(Encoding.JPEG_75);
        encodings.add(Encoding.JPEG_70);
        encodings.add(Encoding.JPEG_65);
        encodings.add(Encoding.JPEG_60);
        encodings.add(Encoding.JPEG_50);
        encodings.add(Encoding.JPEG_42);
        encodings.add(Encoding.JPEG_36);
        encodings.add(Encoding.JPEG_31);
        encodings.add(Encoding.JPEG_25);
        encodings.add(Encoding.JPEG_18);
        encodings.add(Encoding.JPEG_12_5);
        encodings.add(Encoding.JPEG_9);
        // COLOR_24_BIT is the only desktop mode that accepts the JPEG encodings.
        colorModeProfiles=new Vector<ColorModeProfile>();
        colorModeProfiles.add(new ColorModeProfile(Desktop.COLOR_24_BIT,
            encodings));

        // A new Vector holding only LOW_BANDWIDTH_MODE, which all fifteen low-bandwidth desktop
        // modes below share.
        encodings=new Vector<Encoding>();
        encodings.add(Encoding.LOW_BANDWIDTH_MODE);
        colorModeProfiles.add(new ColorModeProfile(Desktop.SUB_YCBCR_655,
            encodings));
        colorModeProfiles.add(new ColorModeProfile(Desktop.SUB_YCBCR_644,
            encodings));
        colorModeProfiles.add(new ColorModeProfile(Desktop.SUB_YCBCR_555,
            encodings));
        colorModeProfiles.add(new ColorModeProfile(Desktop.SUB_YCBCR_544,
            encodings));
        colorModeProfiles.add(new ColorModeProfile(Desktop.SUB_YCBCR_444,
            encodings));
        colorModeProfiles.add(new ColorModeProfile(Desktop.SUB_YCBCR_433,
            encodings));
        colorModeProfiles.add(new ColorModeProfile(Desktop.SUB_YCBCR_344,
            encodings));
        colorModeProfiles.add(new ColorModeProfile(Desktop.SUB_YCBCR_333,
            encodings));
        colorModeProfiles.add(new ColorModeProfile(Desktop.SUB_YCBCR_244,
            encodings));
        colorModeProfiles.add(new ColorModeProfile(Desktop.SUB_YCBCR_233,
            encodings));
        colorModeProfiles.add(new ColorModeProfile(Desktop.GREY_6_BIT,
            encodings));
        colorModeProfiles.add(new ColorModeProfile(Desktop.GREY_5_BIT,
            encodings));
        colorModeProfiles.add(new ColorModeProfile(Desktop.GREY_4_BIT,
            encodings));
        colorModeProfiles.add(new ColorModeProfile(Desktop.GREY_3_BIT,
            encodings));
        colorModeProfiles.add(new ColorModeProfile(Desktop.GREY_2_BIT,
            encodings));
    }

    // The base value selects the subsampling; the quality level goes into bits 12 and up.
    @Override
    protected final int encodingValue(Encoding encoding,Desktop colorMode,
        Subsampling subsampling){
        int ret,lowBandwidthBase;

        // Anything other than SUB_422 and SUB_444 takes the default bases 131 and 134, including
        // SUB_420 and UNSPECIFIED. lowBandwidthBase is the base used only for YCbCr modes under
        // LOW_BANDWIDTH_MODE.
        switch (subsampling){
            default:
                ret=131;

                lowBandwidthBase=134;
                break;
            case SUB_422:
                ret=132;

                lowBandwidthBase=135;
                break;
            case SUB_444:
                ret=133;

                lowBandwidthBase=136;
                break;
        }

        // Each JPEG level maps to a 4-bit value, from 15 for JPEG_92_5 down to 0 for JPEG_9, which
        // is OR-ed in above the base; colorMode plays no part here. Example: JPEG_90 under SUB_422
        // gives 132|14<<12 = 57476. Every base is below 4096, so OR-ing gives the same result as
        // adding.
        switch (encoding){
            case JPEG_92_5:
                ret|=(15)<<12;
                break;
            case JPEG_90:
                ret|=(14)<<12;
                break;
            case JPEG_85:
                ret|=(13)<<12;
                break;
            case JPEG_80:
                ret|=(12)<<12;
                break;
            case JPEG_75:
                ret|=(11)<<12;
                break;
            case JPEG_70:
                ret|=(10)<<12;
                break;
            case JPEG_65:
                ret|=(9)<<12;
                break;
            case JPEG_60:
                ret|=(8)<<12;
                break;
            case JPEG_50:
                ret|=(7)<<12;
                break;
            case JPEG_42:
                ret|=(6)<<12;
                break;
            case JPEG_36:
                ret|=(5)<<12;
                break;
            case JPEG_31:
                ret|=(4)<<12;
                break;
            case JPEG_25:
                ret|=(3)<<12;
                break;
            case JPEG_18:
                ret|=(2)<<12;
                break;
            case JPEG_12_5:
                ret|=(1)<<12;
                break;
            case JPEG_9:
                // Level 0 adds nothing, so JPEG_9 returns the bare base, for example 131 under
                // SUB_420.
                ret|=(0)<<12;
                break;
            // Here ret is replaced, not OR-ed. Grey modes use base 0x89 whatever the subsampling,
            // with even levels from 10 down to 2. YCbCr modes use lowBandwidthBase with levels from
            // 11 down to 2. Example: SUB_YCBCR_444 under SUB_444 gives 136|7<<12 = 28808.
            case LOW_BANDWIDTH_MODE:
                switch (colorMode){
                    // Example: GREY_4_BIT gives 0x89|6<<12 = 137+24576 = 24713.
                    case GREY_6_BIT:
                        ret=0x89|(10)<<12;
                        break;
                    case GREY_5_BIT:
                        ret=0x89|(8)<<12;
                        break;
                    case GREY_4_BIT:
                        ret=0x89|(6)<<12;
                        break;
                    case GREY_3_BIT:
                        ret=0x89|(4)<<12;
                        break;
                    case GREY_2_BIT:
                        ret=0x89|(2)<<12;
                        break;
                    case SUB_YCBCR_655:
                        ret=lowBandwidthBase|(11)<<12;
                        break;
                    case SUB_YCBCR_644:
                        ret=lowBandwidthBase|(10)<<12;
                        break;
                    case SUB_YCBCR_555:
                        ret=lowBandwidthBase|(9)<<12;
                        break;
                    case SUB_YCBCR_544:
                        ret=lowBandwidthBase|(8)<<12;
                        break;
                    case SUB_YCBCR_444:
                        ret=lowBandwidthBase|(7)<<12;
                        break;
                    case SUB_YCBCR_433:
                        ret=lowBandwidthBase|(6)<<12;
                        break;
                    case SUB_YCBCR_344:
                        ret=lowBandwidthBase|(5)<<12;
                        break;
                    case SUB_YCBCR_333:
                        ret=lowBandwidthBase|(4)<<12;
                        break;
                    case SUB_YCBCR_244:
                        ret=lowBandwidthBase|(3)<<12;
                        break;
                    case SUB_YCBCR_233:
                        ret=lowBandwidthBase|(2)<<12;
                        break;
                    // Any desktop mode without a case here throws, COLOR_24_BIT included. This
                    // matches the tables, which never pair COLOR_24_BIT with LOW_BANDWIDTH_MODE.
                    default:
                        throw new IllegalArgumentException();
                }
                break;
            // Any encoding not listed above throws, so no value is ever returned for it.
            default:
                throw new IllegalArgumentException();
        }
        return ret;
    }
}
