/*
 * Pairs each key with the fixed string that is sent for it, kept in one final field that getCode
 * returns unchanged. When a key has two constants, the one that goes out depends on the TV's
 * series, which SamsungService chooses from the model name.
 */
package com.connectsdk.service.samsung;

/**
 * The keys SamsungService sends. getCode() is the key name the TV's remote-control protocol
 * takes. The _2014 and _2015 constants are the names older series use for the same key.
 */
public enum SamsungVirtualKeyCodes {
	NUMBER_0("KEY_0"),
	NUMBER_1("KEY_1"),
	NUMBER_2("KEY_2"),
	NUMBER_3("KEY_3"),
	NUMBER_4("KEY_4"),
	NUMBER_5("KEY_5"),
	NUMBER_6("KEY_6"),
	NUMBER_7("KEY_7"),
	NUMBER_8("KEY_8"),
	NUMBER_9("KEY_9"),
	KEY_LEFT("KEY_LEFT"),
	KEY_RIGHT("KEY_RIGHT"),
	KEY_UP("KEY_UP"),
	KEY_DOWN("KEY_DOWN"),
	OK("KEY_ENTER"),
	HOME("KEY_HOME"),
	/**
	 * SamsungServiceTest expects KEY_CONTENTS for home on F, H and J models, and KEY_HOME only on
	 * KU models.
	 */
	HOME_2015("KEY_CONTENTS"),
	KEY_HDMI("KEY_HDMI"),
	MENU("KEY_MENU"),
	TOOLS("KEY_TOOLS"),
	BACK("KEY_RETURN"),
	GUIDE("KEY_GUIDE"),
	EXIT("KEY_EXIT"),
	PREVIOUS_CHANNEL("KEY_PRECH"),
	SOURCE("KEY_SOURCE"),
	SEARCH("KEY_SEARCH"),
	SEARCH_2015("KEY_W_LINK"),
	MANUAL("KEY_E_MANUAL"),
	MANUAL_2014("KEY_HELP"),
	INFO("KEY_INFO"),
	STATUS("KEY_STATUS"),
	WWW("KEY_WWW"),
	THREED("KEY_3D"),
	SUBTITLE("KEY_SUB_TITLE"),
	TTX_MIX("KEY_TTX_MIX"),
	PICTURE_SIZE("KEY_PICTURE_SIZE"),
	ANTENA("KEY_ANTENA"),
	CH_LIST("KEY_CH_LIST"),
	PLAY("KEY_PLAY"),
	PAUSE("KEY_PAUSE"),
	STOP("KEY_STOP"),
	FAST_FORWARD("KEY_FF"),
	REWIND("KEY_REWIND"),
	SKIP_FORWARD("KEY_NEXT"),
	SKIP_BACKWARD("KEY_PREV"),
	RECORD("KEY_REC"),
	REPEAT("KEY_REPEAT"),
	VOLUME_UP("KEY_VOLUP"),
	VOLUME_DOWN("KEY_VOLDOWN"),
	MUTE("KEY_MUTE"),
	CHANNEL_UP("KEY_CHUP"),
	CHANNEL_DOWN("KEY_CHDOWN"),
	RED("KEY_RED"),
	GREEN("KEY_GREEN"),
	YELLOW("KEY_YELLOW"),
	BLUE("KEY_CYAN"),
	POWER("KEY_POWER"),
	/**
	 * The same tests expect KEY_POWEROFF for F and H models and KEY_POWER for J and KU models.
	 */
	POWER_2014("KEY_POWEROFF");

	private final String code;

	SamsungVirtualKeyCodes(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
