/*
 * Declares twelve category constants, ALL first, in fixed declaration order.
 */
package com.cymero.musicplayer.network

enum class HomeCategory {
    ALL, LISTS, SPORT, DRAMA, RAP, 
    HIPHOP, ELECTRO, CLASSIC, POP, ROCK, JAZZ, SOUL
}
