/*
 * Normalizes a spoken reply with NFKC, trims it, and removes trailing punctuation and all
 * whitespace, then maps known phrasings to one of five canonical commands or returns null. grammar
 * holds a JSON-style array of phrase strings that ends in "<UNK>".
 */
package com.obneren.aistalk

import java.text.Normalizer

object VoiceReplyMatch {
    const val grammar = "[\"네\",\"예\",\"응\",\"넵\",\"맞아\",\"맞아 요\",\"맞 습니다\",\"네 맞아 요\",\"네 맞 습니다\",\"예 맞아 요\",\"보내 줘\",\"보내 주세요\",\"아니\",\"아니요\",\"아니야\",\"아니 예요\",\"취소\",\"취소 해 줘\",\"그만\",\"중지\",\"닫기\",\"다시 말해 줘\",\"다시 알려 줘\",\"다시 들려 줘\",\"다시 듣기\",\"다시 보내 줘\",\"다시 시도해 줘\",\"재시도\",\"일 번\",\"이 번\",\"삼 번\",\"사 번\",\"오 번\",\"육 번\",\"칠 번\",\"팔 번\",\"첫 번째\",\"두 번째\",\"세 번째\",\"네번째\",\"잠깐\",\"아직\",\"왜\",\"누구\",\"잘못 들었어\",\"보내지 마\",\"안 돼\",\"<UNK>\"]"
    /**
     * Whitespace is stripped before matching, so spaced and unspaced forms hit the same branch.
     */
    fun command(raw: String): String? = when (Normalizer.normalize(raw, Normalizer.Form.NFKC).trim()
        .replace(Regex("[,.!?。！？]+$"), "").replace(Regex("\\s+"), "")) {
        "네", "예", "응", "넵", "맞아", "맞아요", "맞습니다", "네맞아요", "네맞습니다", "예맞아요", "보내줘", "보내주세요" -> "네"
        "아니", "아니요", "아니야", "아니예요", "아니에요" -> "아니요"
        "취소", "취소해줘", "그만", "중지", "닫기", "안돼", "보내지마", "아직보내지마", "아니요보내지마" -> "취소"
        "다시말해줘", "다시알려줘", "다시들려줘", "다시듣기" -> "다시 말해줘"
        "다시보내줘", "다시시도해줘", "재시도" -> "다시 보내줘"
        else -> null
    }
}
