/*
 * Player kinds kept in preferences; STREAM is the only one.
 */
package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

enum PlayerType {
    STREAM
}
