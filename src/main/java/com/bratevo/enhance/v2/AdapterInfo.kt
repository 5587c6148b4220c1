package com.bratevo.enhance.v2

import android.graphics.drawable.Drawable

/**
 * 한 어댑터 플러그인의 정보. setup/status 의 어댑터 유닛 위젯 데이터 출처.
 *
 * @param pluginPackage 애드온 패키지명
 * @param targetPackage 담당 타겟 앱 패키지명. 매핑이 없으면 null.
 * @param label 타겟 앱 사용자 표시 이름. 조회 실패시 플러그인 패키지명.
 * @param versionName 플러그인 버전명. 조회 실패시 null.
 * @param versionCode 플러그인 버전 코드. 조회 실패시 0.
 * @param icon 타겟 앱 아이콘 Drawable. 실패시 null.
 * @param alive 어댑터 응답 여부.
 * @param installed 플러그인 패키지가 기기에 설치되어 있는지.
 */
data class AdapterInfo(
    val pluginPackage: String,
    val targetPackage: String?,
    val label: String,
    val versionName: String?,
    val versionCode: Int,
    val icon: Drawable?,
    val alive: Boolean,
    val installed: Boolean,
)
