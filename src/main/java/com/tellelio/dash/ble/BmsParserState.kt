package com.tellelio.dash.ble

/** What one BMS link keeps between notifications. */
class BmsParserState {
    /** The frame being put together from chunks, and how many of its bytes stand. */
    internal val frame = ByteArray(Jk300Decoder.FRAME_SIZE)
    /**
     * 0 means no frame in progress; chunks without a header are then dropped.
     */
    internal var fill = 0

    /** The last whole frame accepted by the decoder. */
    var lastFrame = ByteArray(0)

    var leftTurn = false
    var rightTurn = false
    var lightsOn = false
    var hiBeam = false

    /** The values of the last decoded cell-info frame. */
    var values = BmsData()

    /**
     * Turn and light flags come from this state, not from the frame; connected is always true
     * here.
     */
    fun toBmsData(): BmsData = values.copy(
        connected = true, leftTurn = leftTurn, rightTurn = rightTurn, lightsOn = lightsOn, hiBeam = hiBeam)
}
