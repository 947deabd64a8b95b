/*
 * The player kinds the app chooses among; streaming is the only one.
 */
package com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones;

enum PlayerType {
    STREAM
}
