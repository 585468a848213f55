package com.example.iptvplayer

/**
 * 개별 프로그램 정보를 담는 데이터 클래스
 * @param title 프로그램 제목
 * @param description 프로그램 설명 (nullable)
 * @param start 시작 시간
 * @param stop 종료 시간
 */
data class Programme(
    val title: String,
    val description: String?,
    val start: Long,
    val stop: Long
)
