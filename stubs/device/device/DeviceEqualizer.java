// Stands in for the device's equalizer (a shadow of Equalizer): five bands centred at 60 Hz,
// 230 Hz, 910 Hz, 3.6 kHz and 14 kHz, split at 120 Hz, 460 Hz, 1.8 kHz and 7 kHz, as the stock
// one has. Robolectric's own shadow knows the band count but cannot tell which band holds a
// frequency (getBand throws); this answers that, and keeps the band levels set, as its shadow does.
package device;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

@Implements(Equalizer.class)
public class DeviceEqualizer extends ShadowEqualizer {
	private static final int[] EDGES_MILLIHERTZ = {120000, 460000, 1800000, 7000000};

	@Override
	protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
		ByteBuffer query = parameter.duplicate().order(ByteOrder.nativeOrder());
		if (query.limit() == 8 && query.getInt(0) == Equalizer.PARAM_GET_BAND) {
			short band = 0;
			while (band < EDGES_MILLIHERTZ.length && query.getInt(4) > EDGES_MILLIHERTZ[band]) {
				band++;
			}
			return Optional.of(ByteBuffer.wrap(AudioEffect.shortToByteArray(band)));
		}
		return super.getDefaultParameter(parameter);
	}
}
