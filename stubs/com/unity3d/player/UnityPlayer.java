// Stand-in for Unity's player class (Unity is not rebuilt): holds the activity the game runs in,
// prints each message the plug-in sends to the game and keeps it for whoever waits for it.
package com.unity3d.player;

import android.app.Activity;

import java.util.concurrent.LinkedBlockingQueue;

public class UnityPlayer {
	/**
	 * No code here assigns this field, unlike Unity, whose player sets it to the running activity.
	 */
	public static Activity currentActivity;

	/** Each message as {gameObject, methodName, message}, in the order sent. */
	public static final LinkedBlockingQueue<String[]> sentMessages = new LinkedBlockingQueue<String[]>();

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		// Base64 fields end in a newline; it is shown as \n so that a message stays on one line.
		System.out.println(gameObject + "." + methodName + ": " + message.replace("\n", "\\n"));
		sentMessages.add(new String[] { gameObject, methodName, message });
	}
}
