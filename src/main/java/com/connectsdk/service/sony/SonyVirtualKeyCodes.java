package com.connectsdk.service.sony;

/**
 * Keys of a Sony TV, each under the command name the TV gives it in its getRemoteControllerInfo
 * answer. getCode() upper-cases that name, as SonyService does with the names of the TV's table,
 * and is the key SonyService looks the key's IRCC code up by.
 */
public enum SonyVirtualKeyCodes {
	POWER("PowerOff"),
	POWER_ON("WakeUp"),
	NUMBER_0("Num0"),
	NUMBER_1("Num1"),
	NUMBER_2("Num2"),
	NUMBER_3("Num3"),
	NUMBER_4("Num4"),
	NUMBER_5("Num5"),
	NUMBER_6("Num6"),
	NUMBER_7("Num7"),
	NUMBER_8("Num8"),
	NUMBER_9("Num9"),
	NUMBER_11("Num11"),
	NUMBER_12("Num12"),
	KEY_LEFT("Left"),
	KEY_RIGHT("Right"),
	KEY_UP("Up"),
	KEY_DOWN("Down"),
	KEY_CURSOR_LEFT("CursorLeft"),
	KEY_CURSOR_RIGHT("CursorRight"),
	KEY_CURSOR_UP("CursorUp"),
	KEY_CURSOR_DOWN("CursorDown"),
	DPAD_CENTER("DpadCenter"),
	CONFIRM("Confirm"),
	HOME("Home"),
	BACK("Return"),
	EXIT("Exit"),
	ENTER("Enter"),
	OPTIONS("Options"),
	DISPLAY("Display"),
	JUMP("Jump"),
	GUIDE("EPG"),
	TOP_MENU("TopMenu"),
	ACTIONMENU("ActionMenu"),
	SYNC_MENU("SyncMenu"),
	HELP("Help"),
	SOURCE("Input"),
	TV_INPUT("TvInput"),
	TV("Tv"),
	TV_RADIO("Tv_Radio"),
	DIGITAL("Digital"),
	DIGITALTOGGLE("DigitalToggle"),
	HDMI1("Hdmi1"),
	HDMI2("Hdmi2"),
	HDMI3("Hdmi3"),
	HDMI4("Hdmi4"),
	THREED("Mode3D"),
	SUBTITLE("SubTitle"),
	CLOSED_CAPTION("ClosedCaption"),
	AUDIO("Audio"),
	WIDE("Wide"),
	PLAY("Play"),
	PAUSE("Pause"),
	STOP("Stop"),
	FAST_FORWARD("Forward"),
	REWIND("Rewind"),
	SKIP_FORWARD("Next"),
	SKIP_BACKWARD("Prev"),
	RECORD("Rec"),
	VOLUME_UP("VolumeUp"),
	VOLUME_DOWN("VolumeDown"),
	MUTE("Mute"),
	CHANNEL_UP("ChannelUp"),
	CHANNEL_DOWN("ChannelDown"),
	RED("Red"),
	GREEN("Green"),
	YELLOW("Yellow"),
	BLUE("Blue"),
	NETFLIX("Netflix"),
	DUX("DUX"),
	ONETOUCHVIEW("OneTouchView");

	/**
	 * Kept in the TV's own spelling, and only getCode() upper-cases it. Write new names as the
	 * TV's answer spells them.
	 */
	private final String name;

	SonyVirtualKeyCodes(String name) {
		this.name = name;
	}

	/**
	 * Both sides are upper-cased, so case never decides a match. For example, "VolumeUp" here and
	 * "volumeUp" from the TV both become "VOLUMEUP".
	 */
	public String getCode() {
		return name.toUpperCase();
	}
}
