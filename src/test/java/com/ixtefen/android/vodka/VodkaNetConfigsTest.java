/*
 * Checks how VodkaNetConfigs turns a login answer's name/value pairs into typed settings. Values
 * it cannot use fall back to default values. The COMPLEX channel overrides wait until
 * applyChannelEnvType runs on a copy. The next answer starts again from the defaults. The answer
 * helper builds the protobuf login response that updateData consumes.
 */
package com.ixtefen.android.vodka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixtefen.android.vodka.model.VodkaNetConfigs;
import com.ixtefen.android.vodka.model.unity.ChannelEnvType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import protocommon.Common;
import protohttp.Http;

@RunWith(RobolectricTestRunner.class)
public class VodkaNetConfigsTest {
    /**
     * Builds a login response from alternating name, value arguments, so callers pass an even
     * count; the token and signalling IP are fixed because these checks do not look at them.
     */
    private static Http.CSMajorLoginResp answer(String... nameValues) {
        Http.CSMajorLoginResp.Builder resp = Http.CSMajorLoginResp.newBuilder().setToken("t").setSignalingIp("127.0.0.1");
        for (int i = 0; i < nameValues.length; i += 2) {
            resp.addValues(Common.SDK.Value.newBuilder().setName(nameValues[i]).setValue(nameValues[i + 1]));
        }
        return resp.build();
    }

    @Test
    public void loginAnswerFillsSanitizesAndResets() {
        VodkaNetConfigs configs = new VodkaNetConfigs();
        configs.updateData(answer(
                "TCP_TIMEOUT", "9000",
                "TCP_RETRIES", "abc",
                "EVENT_REPORT_ADDRESS", " http://a/r , ,http://b/r",
                "AUDIO_AEC_ALG", "4",
                "AUDIO_OPUS_SAMPLE_RATE", "44100",
                "AUDIO_PCM_DUMP_ENABLE", "1",
                "COMPLEX_AUDIO_OPUS_COMPLEXITY", "9"));
        assertEquals(9000, configs.getTcpTimeout());
        // "abc" is not a number, so the retry count reads 8 instead.
        assertEquals(8, configs.getTcpRetries());
        // The comma-separated list is trimmed and its blank entries are dropped, leaving two
        // addresses.
        assertEquals(Arrays.asList("http://a/r", "http://b/r"), configs.getEventReportAddresses());
        assertEquals(VodkaNetConfigs.AudioAecAlg.AEC3_NEW, configs.getAudioAecAlg());
        // Choosing AEC3_NEW with "4" also makes the AEC3 parameters read back the same as the new
        // variant's.
        assertEquals(configs.getAudioGoogAEC3NewParams(), configs.getAudioGoogAEC3Params());
        // 44100 is not taken, and the sample rate reads 16000.
        assertEquals(16000, configs.getAudioOpusSampleRate());
        assertTrue(configs.isAudioPcmDumpEnable());

        // the COMPLEX override waits for the channel's env, on a copy, as VodkaSDK joins
        assertEquals(5, configs.getAudioOpusComplexity());
        VodkaNetConfigs complex = configs.copy();
        complex.applyChannelEnvType(ChannelEnvType.COMPLEX);
        assertEquals(9, complex.getAudioOpusComplexity());
        // The override on the copy does not carry back to the original.
        assertEquals(5, configs.getAudioOpusComplexity());

        // the next answer starts from the defaults again
        configs.updateData(answer("LOG_LEVEL", "1"));
        assertEquals(5000, configs.getTcpTimeout());
        assertFalse(configs.isAudioPcmDumpEnable());
        assertTrue(configs.getEventReportAddresses().isEmpty());
        // Once the answer no longer sets it, the AEC algorithm is reported back as "0".
        assertEquals("0", configs.toConfigValueMap().get("AUDIO_AEC_ALG"));
    }
}
