/*
 * Picks the call audio output device. select walks a priority list of device types and offers each
 * matching device to a callback until one accepts. routeModern supplies the API 31+ communication
 * devices to it and applies the choice through AudioManager. bluetoothOutput looks up the first
 * Bluetooth-type device.
 */
package com.obneren.aistalk

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

/**
 * 통화 오디오 출력 장치를 우선순위에 따라 선택하는 규칙이다.
 */
object CallAudioRoute {
    data class Device(val id: Int, val type: Int)

    fun select(
        devices: List<Device>,
        speaker: Boolean,
        video: Boolean,
        choose: (Device) -> Boolean,
    ): Boolean {
        /**
         * With speaker on, only the built-in speaker is tried. Otherwise headsets come first. For
         * video, the speaker takes the earpiece slot and distinct() drops the repeated speaker
         * entry.
         */
        val priority = if (speaker) {
            listOf(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
        } else {
            listOf(
                AudioDeviceInfo.TYPE_BLE_HEADSET,
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                AudioDeviceInfo.TYPE_HEARING_AID,
                AudioDeviceInfo.TYPE_USB_HEADSET,
                AudioDeviceInfo.TYPE_WIRED_HEADSET,
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                if (video) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
            )
        }.distinct()
        /**
         * Devices are tried by type priority, then in list order. The first choose returning true
         * ends the search with true.
         */
        priority.forEach { type -> devices.filter { it.type == type }.forEach { if (choose(it)) return true } }
        return false
    }

    fun routeModern(manager: AudioManager, speaker: Boolean, video: Boolean, bluetoothAllowed: Boolean): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
        // Bluetooth가 허용되지 않으면 Bluetooth 장치를 후보에서 제외한다.
        val allowed = manager.availableCommunicationDevices.filter {
            bluetoothAllowed || !isBluetooth(it.type)
        }
        val selected = select(
            allowed.map { Device(it.id, it.type) },
            speaker,
            video,
        ) { candidate ->
            val device = allowed.first { it.id == candidate.id }
            val current = manager.communicationDevice
            // A device that is already current counts as chosen without being set again. A thrown
            // exception counts as a refusal, so the next candidate is tried.
            current?.id == device.id || try {
                manager.setCommunicationDevice(device)
            } catch (e: Exception) {
                false
            }
        }
        if (!selected) manager.clearCommunicationDevice() // clear하면 OS 기본 선택이다.
        return selected
    }

    fun bluetoothOutput(manager: AudioManager): AudioDeviceInfo? {
        val devices = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) manager.availableCommunicationDevices
        else manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList()
        return devices.firstOrNull { isBluetooth(it.type) }
    }

    fun isBluetooth(type: Int) = type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
        type == AudioDeviceInfo.TYPE_BLE_HEADSET || type == AudioDeviceInfo.TYPE_HEARING_AID
}
