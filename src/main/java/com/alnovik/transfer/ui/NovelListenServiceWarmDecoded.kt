package com.alnovik.transfer.ui

import com.alnovik.transfer.data.EdgeSpeak
import java.io.File

/** 磁盘音频反解 PCM。 */
internal fun NovelListenService.decode(file: File) = EdgeSpeak.decode(file)
