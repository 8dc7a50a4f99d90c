// Stand-in for K4LVideoTrimmer's OnK4LVideoListener (life.knowledge4.videotrimmer.interfaces): hears when the video is ready to play.
package life.knowledge4.videotrimmer.interfaces

interface OnK4LVideoListener {
    fun onVideoPrepared()
}
