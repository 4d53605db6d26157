/*
 * Converts objects to and from byte arrays with Kryo. Each call builds its own Kryo instance, so
 * no instance is shared between calls or threads.
 */
package com.evvodex.slidein.serialization

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

object Serializer {
    fun serialize(obj: Any): ByteArray {
        val kryo = Kryo()
        val baos = ByteArrayOutputStream()
        val output = Output(baos)
        kryo.writeObject(output, obj)
        // Closing flushes Kryo's internal buffer into baos; reading the bytes before this could
        // return an incomplete result.
        output.close()
        return baos.toByteArray()
    }

    fun <T> deserialize(bytes: ByteArray, type: Class<T>): T {
        val kryo = Kryo()
        val bais = ByteArrayInputStream(bytes)
        val input = Input(bais)
        // readObject pairs with writeObject, so the bytes must hold an object of exactly this
        // class.
        val obj = kryo.readObject(input, type)
        input.close()
        return obj
    }
}
