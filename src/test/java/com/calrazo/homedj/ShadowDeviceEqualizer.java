/*
 * Robolectric shadow for android.media.audiofx.Equalizer that answers default-parameter queries
 * the way a five-band device would. It reports a level range, flat band levels and a centre
 * frequency for each band. Any other query falls back to ShadowEqualizer.
 */
package com.calrazo.homedj;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

/**
 * A phone's five-band equalizer: besides Robolectric's band count it reports the band
 * centres (60 Hz to 14 kHz) and a level range of -15..+15 dB, and flat bands until set; Robolectric answers none of these.
 */
@Implements(Equalizer.class)
public class ShadowDeviceEqualizer extends ShadowEqualizer {
    /**
     * Centre frequencies in millihertz, indexed by band number.
     */
    static final int[] CENTRES_MILLIHZ = {60000, 230000, 910000, 3600000, 14000000};

    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
        // duplicate leaves the caller's buffer position and byte order untouched. The absolute
        // reads at offsets 0 and 4 then take the parameter id and the band argument in native
        // order.
        ByteBuffer p = parameter.duplicate().order(ByteOrder.nativeOrder());
        int param = p.getInt(0);
        if (param == Equalizer.PARAM_LEVEL_RANGE) {
            ByteBuffer r = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder());
            // The range is in millibels, min then max: -1500 to 1500 is -15 to +15 dB.
            r.putShort((short) -1500).putShort((short) 1500);
            // rewind returns the position to 0 so the caller reads from the start.
            r.rewind();
            return Optional.of(r);
        }
        if (param == Equalizer.PARAM_BAND_LEVEL) {
            ByteBuffer r = ByteBuffer.allocate(2).order(ByteOrder.nativeOrder());
            // Every band reports level 0, which is flat.
            r.putShort((short) 0);
            r.rewind();
            return Optional.of(r);
        }
        // A centre-frequency query carries a band number after the id, hence the 8-byte minimum;
        // bands outside 0..4 fall through to the superclass.
        if (param == Equalizer.PARAM_CENTER_FREQ && p.limit() >= 8) {
            int band = p.getInt(4);
            if (band >= 0 && band < CENTRES_MILLIHZ.length) return Optional.of(ByteBuffer.wrap(AudioEffect.intToByteArray(CENTRES_MILLIHZ[band])));
        }
        return super.getDefaultParameter(parameter);
    }
}
