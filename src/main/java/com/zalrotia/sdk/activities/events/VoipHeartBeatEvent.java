package com.zalrotia.sdk.activities.events;

/**
 * A tick of the VoIP call timer (VoipHeartBeat); the base screens subscribe to it.
 */
public class VoipHeartBeatEvent {
}
