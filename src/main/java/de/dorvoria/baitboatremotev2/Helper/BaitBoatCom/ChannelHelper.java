/*
 * Turns control values per channel into two-byte timing words and packs them, with a checksum,
 * into the byte frames sent to the boat. Both frame builders go through GetTimingForValue. It
 * sends drive channels 2 and 4 through VMix, a throttle and steering mix read from
 * BaitBoatComHelper.ChannelStates, and the other channels through LookupValue, which trims and
 * clamps. The result then indexes servoMappingTable. The stop flags force neutral 512 drive input.
 * While the autopilot turns to its target, the drive channels skip the mix.
 */
package de.dorvoria.baitboatremotev2.Helper.BaitBoatCom;

import de.dorvoria.baitboatremotev2.Helper.BaitBoatActionHelper.AutostopHelper;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.ConfigHelper;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.PreferencesHelper;
import de.dorvoria.baitboatremotev2.Helper.Navigation.AutoPilotHelper;
import de.dorvoria.baitboatremotev2.Helper.Navigation.MathHelper;
import de.dorvoria.baitboatremotev2.Tabs.BaitBoatTabLayoutActivity;
import de.dorvoria.baitboatremotev2.Tabs.TabApActivity;

import java.nio.ByteBuffer;

public class ChannelHelper {

    private static int ThrottleChannel = 3;
    /**
     * Bounds applied after trimming or mixing. Every index this class uses on servoMappingTable is
     * clamped to 50..910.
     */
    private static int rangeMin = 50;

    private static int rangeMax = 910;

    /**
     * Channel numbers start at 1, so a channel's entry in ChannelStates, the trim array and
     * last_send_values sits at channel - 1. Drive1 and Drive2 are the two channels VMix produces.
     */
    public static class ChannelConfig
    {
        public static int Hopper = 1;
        public static int Drive1 = 2;
        public static int Release = 3;
        public static int Drive2 = 4;
        public static int Backup = 5;
        public static int Light = 6;
        public static int CamSelect= 7;
        public static int Free = 8;
        public static int CamLight = 9;

    }

    /**
     * Maps a value through the current config's eight-point throttle curve by linear interpolation
     * between neighbouring entries. A curve of any other length returns the value unchanged.
     * pwm_value needs to lie in 128..1023 so that low_pos - 1 and low_pos both fall within 0..7.
     */
    private static int GetValueFromThrottleCurve(int pwm_value)
    {
        int[] curve_config = ConfigHelper.getCurThrottleCurveConfig().getThrottleCurve();

        if (curve_config.length != 8)
        {
            return pwm_value;
        }

        // Each curve segment spans 128 input steps. For example, 300 / 128 = 2.34375, so low_pos
        // is 2 and the fraction is 0.34375.
        double percent_pos = ((float)pwm_value)/128;

        int low_pos = (int) percent_pos;

        // The segment runs from entry low_pos - 1 up to entry low_pos, so an input of exactly 256
        // lands on entry 1.
        int diff = curve_config[low_pos] - curve_config[low_pos - 1];

        double pos_fine_tune =  (percent_pos - low_pos) * diff;

        // Continuing the example with entry 1 = 200 and entry 2 = 400: diff is 200, fine tune is
        // 68.75, and the result is 200 + 68 = 268, because the int cast drops the fraction.
        int mapped_value = curve_config[low_pos - 1] + (int)pos_fine_tune;

        return mapped_value;
    }

    /**
     * Builds one frame for several channels. It starts with 'X', then holds two timing bytes per
     * listed channel in list order, then two checksum bytes. Three channels therefore give 1 + 6 +
     * 2 = 9 bytes.
     */
    public static byte[] GetUpdateChannel24567Bytes(int[] channels, int[] last_send_values)
    {
        byte result[] = new byte[1 + 2 * channels.length + 2];
        result[0] = 'X';

         for (int i = 0 ; i < channels.length ; i++)
         {
             // Each channel's value is taken from last_send_values at position channel - 1. While
             // either stop flag is set, every listed channel gets 512 instead. Outside the
             // autopilot turn, channels 2 and 4 ignore this value, because GetTimingForValue takes
             // them from VMix.
             int bytes_to_write = GetTimingForValue(channels[i], BaitBoatComHelper.StopDriving || AutostopHelper.ShouldStop() ? 512 : last_send_values[channels[i] - 1]  );

             // ByteBuffer writes big-endian, so bytes 2 and 3 are the high and low byte of the
             // lower 16 bits. The table's values peak at 30488 and fit in 16 bits, so nothing is
             // lost.
             byte[] ret_array = ByteBuffer.allocate(4).putInt(bytes_to_write).array();

             //letze 2 bytes speichern
             result[(i*2) + 1] = ret_array[2];
             result[(i*2) + 2] = ret_array[3];
         }

        // createChecksum is passed the frame, offset 0 and channels.length * 2. Its two results
        // are stored as the frame's last two bytes.
        int[] checksum = BaitBoatComHelper.createChecksum(result,0,( channels.length  *2));

         result[channels.length  *2  + 1] = (byte)checksum[0];
        result[channels.length  *2  + 2] = (byte)checksum[1] ;

        return result;
    }

    //Bytes für einen Kanal: Kanalziffer, 2 Byte Timing, 2 Byte Prüfsumme
    public static byte[] GetBytesToSend(int channel, int value)
    {
        // Builds a frame for one channel. It uses the given value as is, with no stop override of
        // its own, though drive channels still pass through VMix and its stop handling.
        byte result[] = new byte[5];
        // The leading byte is the first character of the channel number's decimal text. Channels
        // 1..9 are therefore sent as their ASCII digit, while a two-digit channel would be sent as
        // its first digit only.
        result[0] = String.valueOf(channel).getBytes()[0];
       int bytes_to_write = GetTimingForValue(channel, value);

        byte[] ret_array = ByteBuffer.allocate(4).putInt(bytes_to_write).array();

        //letze 2 bytes speichern
        result[1] = ret_array[2];
        result[2] = ret_array[3];

        // Same checksum call as the multi-channel builder, here covering the two timing bytes
        // after the channel digit, with the results filling bytes 3 and 4.
        int[] checksum = BaitBoatComHelper.createChecksum(result,0,2);

        result[3] = (byte)checksum[0];
        result[4] = (byte)checksum[1];

        return result;
    }


    /**
     * Adds the config trim to servo channels 1..6 (trim array indexed by channel - 1), then clamps
     * the result to rangeMin..rangeMax. For example, 512 with trim -20 gives 492, and 1000 with
     * zero trim gives 910. For channels 1..6, channel must be at least 1.
     */
    public static int LookupValue(int channel, int value)
    {
        if (channel <= 6) //nur für die 6 servos
        {
        value += ConfigHelper.getCurTrimConfig().getChannelTrims()[channel-1];
        }

        value = (value >= rangeMin ? value : rangeMin);
        value = (value <= rangeMax ? value : rangeMax);

        return value;
    }


    /**
     * Mixes throttle from channel 2's state and steering from channel 4's state into a left and a
     * right engine value. It returns the left one for Drive1 (2), the right one for Drive2 (4),
     * and 0 for any other channel. It reads only ChannelStates and preferences, never a value
     * passed by a caller.
     */
    public static int VMix(int channel)
    {
        // Works on a copy so that the stop and swap changes below never write back into the shared
        // ChannelStates.
        int[] vchannels = BaitBoatComHelper.ChannelStates.clone();

        // Centring both inputs at 512 makes throttle and steering 0, so both engines sit at 512
        // plus trim.
        if (BaitBoatComHelper.StopDriving || AutostopHelper.ShouldStop())
        {
            vchannels[3] = 512; // neutral stellen
            vchannels[1] = 512; // neutral stellen
        }

        // Mirroring the steering input around 512 flips the sign of steer, which swaps what is
        // added on the left and subtracted on the right. Preferences are read only once isReady()
        // is true.
        if (PreferencesHelper.isReady() && PreferencesHelper.EngineSettings.getSwapEngineLeftRight())
        {
            vchannels[3] = 1024 - vchannels[3];
        }

        // Throttle is centred and inverted: input 312 gives schub 200, 512 gives 0 and 712 gives
        // -200.
        int schub = (1024 - vchannels[1]) - 512;

        // Steering is centred and divided by 3, with the integer division truncating toward zero.
        // For example, 662 gives 50 and 412 gives -33.
        int steer = (vchannels[3] - 512) / 3;

        if (PreferencesHelper.isReady()) {
            // abs() keeps the clamp range ordered even if the stored limit is negative. A limit of
            // 150 cuts schub 200 down to 150.
            int throttle_limit = Math.abs(PreferencesHelper.EngineSettings.getEngineMaxThrottle());
            schub = MathHelper.ClampInt(schub,-throttle_limit, throttle_limit);
        }

       // Steering is added on the left and subtracted on the right around the 512 centre. With
       // schub 150 and steer 50, left is 712 and right is 612.
       int left_engine = schub + steer + 512;
       int right_engine = schub - steer + 512;

       if (PreferencesHelper.isReady()) {
           // Only the engine matching the requested channel is inverted, and only that engine is
           // returned. For example, left 712 becomes 312.
           if (channel == ChannelConfig.Drive1 && PreferencesHelper.EngineSettings.getInvertLeftPwm()) {
               left_engine = 1024 - left_engine;
           }

           if (channel == ChannelConfig.Drive2 && PreferencesHelper.EngineSettings.getInvertRightPwm()) {
               right_engine = 1024 - right_engine;
           }
       }

        //add trim, clamp...
        left_engine += ConfigHelper.getCurTrimConfig().getChannelTrims()[1];
        right_engine += ConfigHelper.getCurTrimConfig().getChannelTrims()[3];
        // Trims for channels 2 and 4 (indexes 1 and 3) are added after inversion, and the clamp
        // keeps both engine values within 50..910.
        left_engine = MathHelper.ClampInt(left_engine, rangeMin, rangeMax);
        right_engine = MathHelper.ClampInt(right_engine, rangeMin, rangeMax);

       switch (channel)
       {

           case 2:
               return left_engine;

           case 4:
               return right_engine;

           default:
               return 0;

       }

    }

    // Timing für einen Kanalwert berechnen, Antriebskanäle über vmix
    public static int GetTimingForValue(int channel, int value)
    {
        // Computed for every channel. For channels 2 and 4 it is then replaced by the autopilot
        // path or the VMix result below.
        int mapped_value = LookupValue(channel, value);

        // While preferences are ready, the autopilot is in STATE_TURN_TO_TARGET, its tab activity
        // exists and its status is not IDLE, the drive channels use the passed value directly
        // instead of the throttle and steering mix.
        if (PreferencesHelper.isReady()) {
            //fix für AP
            if (channel == 2 || channel == 4) {
                if (AutoPilotHelper._curNavState == AutoPilotHelper.NavigationState.STATE_TURN_TO_TARGET) {
                    if (BaitBoatTabLayoutActivity._activityAP != null) {
                        if (TabApActivity.curApStatus != TabApActivity.AutopilotMode.IDLE) {


                            // With swap on, each drive channel takes the other drive channel's raw
                            // state instead of the passed value, unless that is the stop's 512.
                            if (PreferencesHelper.isReady() && PreferencesHelper.EngineSettings.getSwapEngineLeftRight() && !(BaitBoatComHelper.StopDriving || AutostopHelper.ShouldStop())) {

                                // ChannelStates[3] holds channel 4's state and ChannelStates[1]
                                // holds channel 2's, so each drive channel takes the other one's.
                                if (channel == 2) {
                                    value = BaitBoatComHelper.ChannelStates[3];
                                } else {
                                    value = BaitBoatComHelper.ChannelStates[1];
                                }
                            }

                            // Inversion mirrors the value around 512, so 700 becomes 324. When
                            // stopping, swap is skipped and the multi-channel builder's 512 stays
                            // 512 through inversion.
                            if (channel == ChannelConfig.Drive1 && PreferencesHelper.EngineSettings.getInvertLeftPwm()) {
                                value = 1024 - value;
                            }

                            if (channel == ChannelConfig.Drive2 && PreferencesHelper.EngineSettings.getInvertRightPwm()) {
                                value = 1024 - value;
                            }

                            // LookupValue adds the same trims (indexes 1 and 3) that VMix would,
                            // and its clamp keeps the index within 50..910.
                            return servoMappingTable[LookupValue(channel, value)];
                        }
                    }
                }
            }
        }

        // Outside the autopilot bypass, both drive channels come from VMix, whatever value was
        // passed.
        if (channel == 2 ||  channel == 4)
        {
            mapped_value = VMix(channel); //Schiebereglermodus
        }

        // The index is LookupValue's or VMix's clamped result, so it always lies within 50..910.
        return servoMappingTable[mapped_value];
    }

    // 1024 werte je Servo
    static int[] servoMappingTable =
            {
                    6400,
                    6424,
                    6447,
                    6471,
                    6494,
                    6518,
                    6541,
                    6565,
                    6588, 6612, 6635, 6659, 6683,
                    6706,
                    6730, 6753, 6777,
                    6800,
                    6824, 6847, 6871, 6894,
                    6918, 6942, 6965, 6989,
                    7012,
                    7036, 7059, 7083, 7106,
                    7130, 7154, 7177, 7201,
                    7224,
                    7248, 7271, 7295, 7318,
                    7342, 7365, 7389, 7413,
                    7436,
                    7460, 7483, 7507, 7530,
                    7554, 7577, 7601, 7624,
                    7648,
                    7672, 7695, 7719, 7742,
                    7766, 7789, 7813,
                    7836, 7860,
                    7883, 7907, 7931, 7954,
                    7978, 8001, 8025, 8048,
                    8072, 8095, 8119, 8142,

                    8166,
                    8190, 8213, 8237, 8260,
                    8284, 8307, 8331, 8354,
                    8378, 8401, 8425, 8449,

                    8472,
                    8496, 8519, 8543, 8566,
                    8590, 8613, 8637, 8661,
                    8684, 8708, 8731, 8755,

                    8778,
                    8802, 8825, 8849, 8872,
                    8896, 8920, 8943, 8967,
                    8990, 9014, 9037, 9061,

                    9084,
                    9108, 9131, 9155, 9179,
                    9202, 9226, 9249, 9273,
                    9296, 9320, 9343, 9367,

                    9390,
                    9414, 9438, 9461, 9485,
                    9508, 9532, 9555, 9579,
                    9602, 9626, 9649, 9673,

                    9697,
                    9720, 9744, 9767, 9791,
                    9814, 9838, 9861, 9885,
                    9908, 9932, 9956, 9979,

                    10003,
                    10026, 10050, 10073, 10097,
                    10120, 10144, 10168, 10191,
                    10215, 10238, 10262, 10285,

                    10309,
                    10332, 10356, 10379, 10403,
                    10427, 10450, 10474, 10497,
                    10521, 10544, 10568, 10591,

                    10615,
                    10638, 10662, 10686, 10709,
                    10733, 10756, 10780, 10803,
                    10827, 10850, 10874, 10897,

                    10921,
                    10945, 10968, 10992, 11015,
                    11039, 11062, 11086, 11109,
                    11133, 11156, 11180, 11204,

                    11227,
                    11251, 11274, 11298, 11321,
                    11345, 11368, 11392, 11415,
                    11439, 11463, 11486, 11510,

                    11533,
                    11557, 11580, 11604, 11627,
                    11651, 11675, 11698, 11722,
                    11745, 11769, 11792, 11816,

                    11839,
                    11863, 11886, 11910, 11934,
                    11957, 11981, 12004, 12028,
                    12051, 12075, 12098, 12122,

                    12145,
                    12169, 12193, 12216, 12240,
                    12263, 12287, 12310, 12334,
                    12357, 12381, 12404, 12428,

                    12452,
                    12475, 12499, 12522, 12546,
                    12569, 12593, 12616, 12640,
                    12663, 12687, 12711, 12734,

                    12758,
                    12781, 12805, 12828, 12852,
                    12875, 12899, 12922, 12946,
                    12970, 12993,13017,13040,
                    13064,

                    13087,
                    13111, 13134, 13158, 13182,
                    13205, 13229, 13252, 13276,
                    13299, 13323, 13346,13370,

                    13393,
                    13417, 13441, 13464, 13488,
                    13511, 13535, 13558, 13582,
                    13605, 13629, 13652, 13676,

                    13700,
                    13723, 13747, 13770, 13794,
                    13817, 13841, 13864, 13888,
                    13911, 13935, 13959, 13982,

                    14006,
                    14029, 14053, 14076, 14100,
                    14123, 14147, 14170, 14194,
                    14218, 14241, 14265, 14288,

                    14312,
                    14335, 14359, 14382, 14406,
                    14429, 14453, 14477, 14500,
                    14524, 14547, 14571, 14594,

                    14618,
                    14641, 14665, 14689, 14712,
                    14736, 14759, 14783, 14806,
                    14830, 14853, 14877, 14900,

                    14924,
                    14948, 14971, 14995, 15018,
                    15042, 15065, 15089, 15112,
                    15136, 15159, 15183, 15207,

                    15230,
                    15254, 15277, 15301, 15324,
                    15348, 15371, 15395, 15418,
                    15442,15466,15489,15513,

                    15536,
                    15560, 15583, 15607, 15630,
                    15654, 15677, 15701,
                    15725, 15748, 15772, 15795,
                    15819,

                    15842,
                    15866, 15889, 15913, 15936,
                    15960, 15984, 16007, 16031,
                    16054, 16078, 16101, 16125,

                    16148,
                    16172, 16196, 16219, 16243,
                    16266, 16290, 16313, 16337,
                    16360,16384,16407, 16431,

                    16455,
                    16478, 16502, 16525, 16549,
                    16572, 16596, 16619, 16643,
                    16666,16690,16714, 16737,

                    16761,
                    16784, 16808, 16831, 16855,
                    16878, 16902, 16925, 16949,
                    16973, 16996, 17020, 17043,

                    17067,
                    17090, 17114, 17137, 17161,
                    17184, 17208, 17232, 17255,
                    17279, 17302, 17326, 17349,

                    17373,
                    17396, 17420, 17443, 17467,
                    17491, 17514, 17538, 17561,
                    17585, 17608, 17632, 17655,

                    17679,
                    17703, 17726, 17750, 17773,
                    17797, 17820, 17844, 17867,
                    17891, 17914, 17938, 17962,

                    17985,
                    18009, 18032, 18056, 18079,
                    18103, 18126, 18150, 18173,
                    18197, 18221, 18244, 18268,

                    18291,
                    18315, 18338, 18362, 18385,
                    18409, 18432, 18456, 18480,
                    18503, 18527, 18550, 18574,

                    18597,
                    18621, 18644, 18668, 18691,
                    18715, 18739, 18762, 18786,
                    18809,  18833, 18856, 18880,

                    18903,
                    18927, 18950, 18974, 18998,
                    19021, 19045, 19068, 19092,
                    19115,  19139, 19162, 19186,

                    19210,
                    19233, 19257, 19280, 19304,
                    19327, 19351, 19374, 19398,
                    19421,  19445, 19469, 19492,

                    19516,
                    19539, 19563, 19586, 19610,
                    19633, 19657, 19680, 19704,
                    19728,  19751, 19775, 19798,

                    19822,
                    19845, 19869, 19892, 19916,
                    19939, 19963, 19987, 20010,
                    20034,  20057, 20081, 20104,

                    20128,
                    20151, 20175, 20198, 20222,
                    20246, 20269, 20293, 20316,
                    20340,  20363, 20387, 20410,

                    20434,
                    20457, 20481, 20505, 20528,
                    20552, 20575, 20599, 20622,
                    20646,  20669, 20693, 20717,

                    20740,
                    20764, 20787, 20811, 20834,
                    20858, 20881, 20905, 20928,
                    20952,  20976, 20999, 21023,

                    21046,
                    21070, 21093, 21117, 21140,
                    21164, 21187, 21211, 21235,
                    21258,  21282, 21305, 21329,

                    21352,
                    21376, 21399, 21423, 21446,
                    21470, 21494, 21517, 21541,
                    21564,  21588, 21611, 21635,

                    21658,
                    21682, 21705, 21729, 21753,
                    21776, 21800, 21823, 21847,
                    21870,  21894, 21917, 21941,

                    21964,
                    21988, 22012, 22035, 22059,
                    22082, 22106, 22129, 22153,
                    22176,  22200, 22224, 22247,

                    22271,
                    22294, 22318, 22341, 22365,
                    22388, 22412, 22435, 22459,
                    22483,  22506, 22530, 22553,

                    22577,
                    22600, 22624, 22647, 22671,
                    22694, 22718, 22742, 22765,
                    22789,  22812, 22836, 22859,

                    22883,
                    22906, 22930, 22953, 22977,
                    23001, 23024, 23048, 23071,
                    23095,  23118, 23142, 23165,

                    23189,
                    23212, 23236, 23260, 23283,
                    23307, 23330, 23354, 23377,
                    23401,  23424, 23448, 23471,

                    23495,
                    23519, 23542, 23566, 23589,
                    23613, 23636, 23660, 23683,
                    23707,  23731, 23754, 23778,

                    23801,
                    23825, 23848, 23872, 23895,
                    23919, 23942, 23966, 23990,
                    24013,  24037, 24060, 24084,

                    24107,
                    24131, 24154, 24178, 24201,
                    24225, 24249, 24272, 24296,
                    24319,  24343, 24366, 24390,

                    24413,
                    24437, 24460, 24484, 24508,
                    24531, 24555, 24578, 24602,
                    24625,  24649, 24672, 24696,

                    24719,
                    24743, 24767, 24790, 24814,
                    24837, 24861, 24884, 24908,
                    24931,  24955, 24978, 25002,

                    25026,
                    25049, 25073, 25096, 25120,
                    25143, 25167, 25190, 25214,
                    25238,  25261, 25285, 25308,

                    25332,
                    25355, 25379, 25402, 25426,
                    25449, 25473, 25497, 25520,
                    25544,  25567, 25591, 25614,

                    25638,
                    25661, 25685, 25708, 25732,
                    25756, 25779, 25803, 25826,
                    25850,  25873, 25897, 25920,

                    25944,
                    25967, 25991, 26015, 26038,
                    26062, 26085, 26109, 26132,
                    26156,  26179, 26203, 26226,

                    26250,
                    26274, 26297, 26321, 26344,
                    26368, 26391, 26415, 26438,
                    26462,  26485, 26509, 26533,

                    26556,
                    26580, 26603, 26627, 26650,
                    26674, 26697, 26721, 26745,
                    26768,  26792, 26815, 26839,

                    26862,
                    26886, 26909, 26933, 26956,
                    26980, 27004, 27027, 27051,
                    27074,  27098, 27121, 27145,

                    27168,
                    27192, 27215, 27239, 27263,
                    27286, 27310, 27333, 27357,
                    27380,  27404, 27427, 27451,

                    27474,
                    27498, 27522, 27545, 27569,
                    27592, 27616, 27639, 27663,
                    27686,  27710, 27733, 27757,

                    27781,
                    27804, 27828, 27851, 27875,
                    27898, 27922, 27945, 27969,
                    27992,  28016, 28040, 28063,

                    28087,
                    28110, 28134, 28157, 28181,
                    28204, 28228, 28252, 28275,
                    28299,  28322, 28346, 28369,

                    28393,
                    28416, 28440, 28463, 28487,
                    28511, 28534, 28558, 28581,
                    28605,  28628, 28652, 28675,

                    28699,
                    28722, 28746, 28770, 28793,
                    28817, 28840, 28864, 28887,
                    28911,  28934, 28958, 28981,

                    29005,
                    29029, 29052, 29076, 29099,
                    29123,  29146, 29170, 29193,
                    29217,  29240, 29264, 29288,

                    29311,
                    29335, 29358, 29382, 29405,
                    29429, 29452, 29476, 29499,
                    29523, 29547, 29570, 29594,

                    29617,
                    29641, 29664, 29688, 29711,
                    29735, 29759, 29782, 29806,
                    29829,  29853, 29876, 29900,

                    29923,
                    29947, 29970, 29994, 30018,
                    30041, 30065, 30088, 30112,
                    30135,  30159, 30182, 30206,

                    30229,
                    30253, 30277, 30300, 30324,
                    30347, 30371, 30394, 30418,
                    30441,  30465, 30488



            };





}
