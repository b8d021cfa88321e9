/*
 * Integer codes for pitch level (unknown, low, middle, high as 0 to 3) and gender (unknown, male,
 * female as 0 to 2); zero means unknown in both.
 */
package com.FF.voiceengine;

public class FFVoiceMVCConst {

	public class FFVoicePitchLevel {
		public static final int FFRTC_PITCH_UNKOWN = 0;
		public static final int FFRTC_PITCH_LOW = 1;
		public static final int FFRTC_PITCH_MIDDLE = 2;
		public static final int FFRTC_PITCH_HIGH = 3;
	}

	public class FFVoiceGenderType {
		public static final int FFRTC_GENDER_UNKOWN = 0;
		public static final int FFRTC_GENDER_MALE = 1;
		public static final int FFRTC_GENDER_FEMALE = 2;
	}
}
