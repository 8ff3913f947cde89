package com.prirevik.androidnative;

/**
 * Names must match the server's messageType exactly, because parsing uses Enum.valueOf.
 */
public enum NotificationType
{
    Invalid, // Unrecognised or missing notification type
    Removal,
    DailyCheckIn;
}
