/*
 * Keeps favorite POI ids as one "/"-separated string in SharedPref under KEY and mirrors their
 * numbers in pois_idx of each tour whose idx is -1. Every method calls SharedPref.init before
 * touching the stored string.
 */
package fr.solrivo.smartguide.utils

import android.content.Context
import fr.solrivo.smartguide.data.content.AppContent
import fr.solrivo.smartguide.data.content.Tour

object Favorites {

	val KEY = "FAVORITES"

	@JvmStatic
	fun getFavorites(context: Context): String {
		SharedPref.init(context)
		return SharedPref.read(KEY, "")
	}

	@JvmStatic
	fun isPoiFavorite(context: Context, id: String): Boolean {
		SharedPref.init(context)
		val favorites = SharedPref.read(KEY, "")
		// Ids have the form "prefix:number"; only the part after the first colon is compared, with
		// the number of each stored entry.
		return favorites.split("/").any { it.isNotEmpty() && it.split(":")[1] == id.split(":")[1] }
	}

	@JvmStatic
	fun addPoiAsFavorite(context: Context, id: String) {
		SharedPref.init(context)
		// Appending "/" + id and then collapsing repeated slashes keeps single separators, e.g. ""
		// with "a:5" gives "/a:5", then adding "b:7" gives "/a:5/b:7"; existing entries are not
		// looked at first.
		SharedPref.write(KEY, (SharedPref.read(KEY, "") + "/" + id).replace("[/]{2,}".toRegex(), "/"))

		// Add id in var
		for (tour: Tour in AppContent.getInstance()?.tours!!) {
			if (tour.idx == -1) {
				val splitedID = id.split(":")
				for (currentPoiID in tour.pois_idx) {
					if (currentPoiID == (splitedID[1]).toInt())
						// This return leaves the whole method, so tours after the first one
						// already holding the number are not visited.
						return
				}

				tour.pois_idx.add((splitedID[1]).toInt())
			}
		}
	}

	@JvmStatic
	fun removePoiAsFavorite(context: Context, id: String) {
		SharedPref.init(context)

		var newCache = ""
		val favorites = SharedPref.read(KEY, "").split("/")
		for (favorite in favorites) {
			// Every entry with the same number is dropped, e.g. removing "x:5" from "/a:5/b:7"
			// writes "/b:7".
			if (favorite.isNotEmpty() && favorite.split(":")[1] != id.split(":")[1])
				newCache += "/" + favorite
		}
		SharedPref.write(KEY,  newCache)

		// Remove id
		val splitedID = id.split(":")
		for (tour: Tour in AppContent.getInstance()?.tours!!) {
			if (tour.idx == -1) {
				val poisIdxIt = tour.pois_idx.iterator()
				while (poisIdxIt.hasNext()) {
					val poiIdx = poisIdxIt.next()
					if (poiIdx == (splitedID[1]).toInt())
						poisIdxIt.remove()
				}
			}
		}
	}
}
