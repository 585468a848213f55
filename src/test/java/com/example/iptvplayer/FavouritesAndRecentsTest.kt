/*
 * Checks that favourites and the recent-channel list persist across view models built by the same
 * factory. It also checks that recents are capped at twenty, newest first, with no repeats.
 */
package com.example.iptvplayer

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under the 채널 관리 tab: saved favourites and the recent-channel list. */
@RunWith(RobolectricTestRunner::class)
class FavouritesAndRecentsTest {
    /**
     * Each call builds a fresh model, which can see only what an earlier one saved.
     */
    private fun newViewModel() = MainViewModelFactory(ApplicationProvider.getApplicationContext()).create(MainViewModel::class.java)
    /**
     * Twenty-five channels, five more than the recents cap, so the oldest five drop off.
     */
    private val channels = (1..25).map { Channel("id$it", "채널$it", null, "http://127.0.0.1/$it", null, null, null, null, null) }

    @Test fun favouritesSurviveANewViewModel() {
        newViewModel().apply { toggleFavorite("id1"); toggleFavorite("id2") }
        val second = newViewModel()
        // Both toggles made on the first model are read back by the second.
        assertEquals(setOf("id1", "id2"), second.favoriteChannelIds.value)
        second.toggleFavorite("id1")
        assertEquals(setOf("id2"), newViewModel().favoriteChannelIds.value)
    }

    @Test fun recentsAreNewestFirstWithoutRepeatsAndAtMostTwenty() {
        val vm = newViewModel()
        vm.updateChannelLists(channels)
        channels.forEach { vm.addChannelToRecents(it) }
        // 25 down to 6 is twenty names; channels 1 to 5 were pushed out.
        assertEquals((25 downTo 6).map { "채널$it" }, vm.recentChannels.map { it.name })
        // Opening a listed channel again moves it to the front.
        vm.addChannelToRecents(channels[9])
        // Channel 10 leaves its old slot, so the list stays at twenty without a repeat.
        assertEquals(listOf("채널10") + (25 downTo 6).filter { it != 10 }.map { "채널$it" }, vm.recentChannels.map { it.name })
        // They are saved: a new view model lists them once its channels are loaded.
        val again = newViewModel()
        again.updateChannelLists(channels)
        assertEquals(vm.recentChannels.toList(), again.recentChannels.toList())
    }
}
