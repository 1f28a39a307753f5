package fr.solrivo.smartguide.utils.urls

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

import fr.solrivo.smartguide.ui.activity.MainActivity
import fr.solrivo.smartguide.utils.StructureManager

import java.net.URI

/**
 * Tests the branches in order and runs only the first match. Any URL that matches nothing goes to
 * onStartDefaultAction.
 */
class UrlManager
{
	companion object
	{
		/**
		 * This method manages the url callback to change values and/or to navigate
		 *
		 * @param   activity                Application Activity
		 * @param   url                     Url
		 * @param   nextPageTitle           Next page title
		 * @param   loadInFragment          True if next page will be open in a Fragment
		 * @param   urlInterface            Url interface
		 */
		fun onUrlCall(activity: Activity, url: URI, nextPageTitle: String, loadInFragment: Boolean, urlInterface: UrlInterface)
		{
			// A host holding "_" (show_poi, click_button_map...) is no server name for java.net.URI, whose
			// getHost() is then null; the authority holds it.
			val host: String = url.host ?: url.authority ?: ""

			// SELFIE PAGE
			if (url.scheme == "action" && host == "selfie")
			{
				// Outside MainActivity the selfie URL does nothing.
				if (activity is MainActivity)
				{
					activity.replaceFragment(StructureManager.getSelfieViewController(activity, nextPageTitle))
				}
			}

			// PLAY AUDIO FILE
			else if (url.scheme == "action" && host == "play_audio" && url.query.contains("file="))
			{
				// This takes the text after the first "file=" and keeps any later parameters, e.g.
				// "file=a.mp3&x=1" gives "a.mp3&x=1".
				urlInterface.onStartAudio(url.query.split("file=")[1])
			}

			// PLAY AUDIO URL
			else if (url.scheme == "action" && host == "play_audio" && url.query.contains("url="))
			{
				urlInterface.onStartAudio(url.query.split("url=")[1])
			}

			// CALL A PHONE NUMBER
			else if (url.scheme == "tel")
			{
				val intent = Intent(Intent.ACTION_DIAL)
				// The java.net.URI is converted to android.net.Uri because Intent data needs the
				// Android type.
				intent.data = Uri.parse(url.toString())
				activity.startActivity(intent)
			}

			// COMPOSE AN EMAIL
			else if (url.scheme == "mailto")
			{
				val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(url.toString()))
				// The chooser lets the user pick a mail app.
				activity.startActivity(Intent.createChooser(intent, "Send Email"))
			}

			// PLAY VIDEO FILE
			else if (url.scheme == "action" && host == "play_movie" && url.query.contains("file="))
			{
				urlInterface.onStartVideo(url.query.split("file=")[1])
			}

			// PLAY VIDEO URL
			else if (url.scheme == "action" && host == "play_movie" && url.query.contains("url="))
			{
				urlInterface.onStartVideo(url.query.split("url=")[1])
			}

			// OPEN MAP
			else if (url.scheme == "player" && host == "click_button_map")
			{
				urlInterface.onLaunchMap()
			}

			// OPEN SLIDESHOW
			else if (url.scheme == "player" && host == "click_button_slideshow")
			{
				urlInterface.onLaunchSlideshow()
			}

			// OPEN RELATED POIS
			else if (url.scheme == "player" && host == "click_button_more")
			{
				urlInterface.onLaunchRelatedPois()
			}

			// OPEN VIDEO TRANSCRIPT
			else if (url.scheme == "player" && host == "click_button_transcript")
			{
				urlInterface.onLaunchTranscript()
			}

			// OPEN VIDEO
			else if (url.scheme == "player" && host == "click_button_video")
			{
				urlInterface.onStartVideo(null)
			}

			// OPEN POI FROM ITS HOST ID
			else if (url.scheme == "poi")
			{
				urlInterface.onLaunchPoi(host.toInt())
			}

			// OPEN MAIN IMAGE
			else if (url.scheme == "player" && host == "click_main_photo")
			{
				urlInterface.onStartMediaImage()
			}

			// OPEN POI
			else if (url.scheme == "action" && host == "show_poi" && url.query.contains("id="))
			{
				// The query "id=7" gives 7. Any text after the digits makes toInt throw.
				urlInterface.onLaunchPoi(url.query.split("id=")[1].toInt())
			}

			// LAUNCH VIEW CONTROLLER
			else if (url.scheme == "action" && host == "launch_vc" && url.query.contains("id="))
			{
				urlInterface.onLaunchViewController(url.query.split("id=")[1].toInt())
			}

			// LAUNCH EXTERNAL BROWSER
			else if (url.scheme == "http" || url.scheme == "https")
			{
				// For specific domains like youtube, use an external application
				if (host.contains("youtube")
					|| host.contains("media")
					|| host.contains("export/player")
					|| host.contains("embed")
					|| host.contains("dailymotion")
					|| host.contains("spotify")
					|| host.contains("vimeo")
					|| host.contains("play") && host.contains(".google.com"))
				{
					// Launch external web page using native application
					activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url.toString())))
				}

				// For other domains, use an Android webView and title of the next page would be in parameter
				else
				{
					var pageTitle = ""

					if (nextPageTitle.isNotEmpty())
					{
						pageTitle = if (url.scheme == "https")
						{
							url.toString().replace("https://", "")
						}
						else if (url.scheme == "http")
						{
							url.toString().replace("http://", "")
						}
						else
						{
							""
						}

						if (pageTitle.endsWith("/"))
						{
							pageTitle = pageTitle.substring(0, pageTitle.length - 1)
						}
					}

					// Web pages open only inside MainActivity. From any other activity this branch
					// does nothing.
					if (activity is MainActivity)
					{
						// The callback runs before the fragment is replaced.
						urlInterface.onLaunchExternalWebPage()

						// Launch new web page
						activity.replaceFragment(StructureManager.getWebViewController(activity, url.toString(), pageTitle, loadInFragment))
					}
				}
			}

			// SKIP INTRODUCTION
			else if (url.scheme == "intro" && host == "exit")
			{
				urlInterface.onSkipIntroduction()
			}

			// DEFAULT
			else
			{
				urlInterface.onStartDefaultAction()
			}
		}
	}
}
