package background

/** How the board background is filled: a plain colour or a centred image. */
enum class BackgroundType {
    ColorFill,
    ImageCenter
}
