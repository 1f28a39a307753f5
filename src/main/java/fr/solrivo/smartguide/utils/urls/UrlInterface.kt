package fr.solrivo.smartguide.utils.urls

/**
 * This interface defines callbacks for each URL action/page
 */
interface UrlInterface
{
	// Default / URL not recognized
	fun onStartDefaultAction()

	// Introduction
	fun onSkipIntroduction()

	// Slideshow / map / related POIs / transcript / media video
	fun onLaunchSlideshow()
	fun onLaunchMap()
	// The index is parsed from URL text as an Int.
	fun onLaunchPoi(poiIdx: Int)
	fun onLaunchRelatedPois()
	fun onLaunchTranscript()
	fun onLaunchViewController(vcIdx: Int)
	// Null is passed for the player's video button, which carries no address.
	fun onStartVideo(videoUrl: String?)
	fun onStartAudio(audioUrl: String?)
	fun onStartMediaImage()

	// Launch external browser
	fun onLaunchExternalWebPage()
}
