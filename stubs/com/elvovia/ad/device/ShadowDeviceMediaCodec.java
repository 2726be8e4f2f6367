// Stand-in for a device's codec list: creating a decoder fails, as on a device, for a type no decoder was added for (ShadowMediaCodec.addDecoder).
package com.elvovia.ad.device;

import android.media.MediaCodec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@Implements(MediaCodec.class)
public class ShadowDeviceMediaCodec extends ShadowMediaCodec {
    @Implementation
    @Override
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        Map<String, ?> decoders = ReflectionHelpers.getStaticField(ShadowMediaCodec.class, "decoders");
        if (nameIsType && !encoder && !decoders.containsKey(name)) {
            throw new IllegalArgumentException("no decoder for " + name);
        }
        super.__constructor__(name, nameIsType, encoder);
    }
}
