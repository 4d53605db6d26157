package com.evvodex.slidein.capture

import android.graphics.Bitmap
import android.graphics.Canvas
import com.evvodex.slidein.UDP.PacketReceivedHandler
import com.evvodex.slidein.UDP.UDPListener
import com.evvodex.slidein.capture.models.ImageBlock
import com.evvodex.slidein.serialization.Serializer
import com.evvodex.slidein.sessions.models.Session

class ImageReceiver(var session: Session?): PacketReceivedHandler {

    private val listener = UDPListener(ImageBroadcaster.BROADCAST_PORT, this)
    private var currentImage: Bitmap? = null
    private var currentCanvas: Canvas? = null

    val image: Bitmap?
        get(){
            synchronized(lock){
                // A copy, so the receiver thread never draws on a frame that is being shown.
                return currentImage?.copy(Bitmap.Config.ARGB_8888, false)
            }
        }
    private val lock = Any()
    var lastUpdateTime = System.nanoTime()
        private set

    fun start(){
        listener.startSession()
    }

    fun stop(){
        listener.stopSession()
    }

    private fun processBlock(block:ImageBlock){

        if(block.sessionId != session?.sessionId)
            return

        synchronized(lock){

            //decompress image block
            var image = ImageCompression.decompressImage(block.imageData)
            image = Bitmap.createScaledBitmap(image, image.width * 2, image.height * 2, false)

            //configure bitmap
            val w = block.totalImageWidth.toInt() * 2
            val h = block.totalImageHeight.toInt() * 2

            // check if there is a image - if not generate a new one
            if(currentImage == null) {
                currentImage = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                currentCanvas = Canvas(currentImage!!)
            }else if(w != currentImage!!.width || h != currentImage!!.height){ //if there is a size diff

                val newImage = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)

                // copy the previous image onto the resized one
                val canvasNew = Canvas(newImage)
                canvasNew.drawBitmap(currentImage!!, 0f, 0f, null)

                currentCanvas = canvasNew


                currentImage = newImage

            }

            //draws the scaled image block at its scaled position
            currentCanvas?.drawBitmap(image, 2 * block.x.toFloat(), 2 * block.y.toFloat(), null)

        }


    }

    override fun onPacketReceived(data: ByteArray) {

        val blockDeserialized = Serializer.deserialize(data, ImageBlock::class.java)
        if(blockDeserialized != null){
            processBlock(blockDeserialized)
            lastUpdateTime = System.nanoTime()
        }
    }



    companion object{
        private const val i = 0
        private const val parseTime: Double = 0.0
        private const val wrapTimeAve: Double = 0.0
    }

}
