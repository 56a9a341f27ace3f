package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's player: UnitySendMessage records each call (game object,
 * method, message) so that tests and the host example can read it, and prints it.
 */
public class UnityPlayer {
    public static final List<String[]> sent = new ArrayList<>();

    public static synchronized void UnitySendMessage(String gameObject, String method, String message) {
        sent.add(new String[]{gameObject, method, message});
        System.out.println("UnitySendMessage " + gameObject + "." + method + ": " + message);
    }
}
