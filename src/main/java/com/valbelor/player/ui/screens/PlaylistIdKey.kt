/*
 * Key selector for lazy lists that gives each community playlist its id as its key.
 */
package com.valbelor.player.ui.screens

import com.valbelor.player.data.model.CommunityPlaylist

private object PlaylistIdKey : (CommunityPlaylist) -> Any? {
    override fun invoke(playlist: CommunityPlaylist): Any? = playlist.id
}
