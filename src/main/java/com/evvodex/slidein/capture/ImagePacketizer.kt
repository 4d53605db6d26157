/*
 * Cuts a captured bitmap into tiles of at most 512 by 512 pixels, row by row from the top left.
 * Each tile is JPEG-compressed and tagged with its position, the full image size, the device
 * orientation and the session id, so a receiver can redraw it in place.
 */
package com.evvodex.slidein.capture

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import com.evvodex.slidein.capture.models.ImageBlock

object ImagePacketizer {

    private const val blockSize : Short = 512

    fun generateImageBlocks(context: Context, sessionId: Int, capturedImage: Bitmap): List<ImageBlock> {

        //grab dimension of image
        val width = capturedImage.width
        val height = capturedImage.height

        //generate list of image blocks
        val blocks = ArrayList<ImageBlock>()
        var image:Bitmap
        var block:ImageBlock

        // Read once, so every block of this image carries the same orientation.
        val portrait = context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

        //block dimensions
        var blockWidth: Short
        var blockHeight: Short

        var y = 0
        while(y < height){

            var x = 0
            while(x < width){

                // Edge tiles are clipped: with a width of 1200, x takes the values 0, 512 and
                // 1024, giving widths 512, 512 and 176.
                if(x + blockSize > width){
                    blockWidth = (width - x).toShort()
                }else{
                    blockWidth = blockSize
                }

                if(y + blockSize > height){
                    blockHeight = (height - y).toShort()
                }else{
                    blockHeight = blockSize
                }

                //create new ImageBlock
                image = Bitmap.createBitmap(capturedImage, x, y, blockWidth.toInt(), blockHeight.toInt())

                block = ImageBlock()
                block.height = blockHeight
                block.width = blockWidth
                block.x = x.toShort();
                block.y = y.toShort();
                // Sizes and positions are stored as Short, so image dimensions must stay at or
                // below 32767.
                block.totalImageHeight = height.toShort()
                block.totalImageWidth = width.toShort()
                block.portrait = portrait
                block.sessionId = sessionId
                block.imageData = ImageCompression.compressImage(image) //save compressed image

                blocks.add(block)

                //move to next image block
                x += blockSize
            }

            //move to next image block row
            y += blockSize
        }

        return blocks
    }

}
