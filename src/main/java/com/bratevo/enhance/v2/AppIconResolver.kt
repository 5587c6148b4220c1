/*
 * Maps the four known plugin packages to their target app packages and reads those apps' icons and
 * labels from PackageManager. Lookup failures are turned into null or a fallback string instead of
 * being thrown; AdapterInfoCache uses targetOf and iconForPackage.
 */
package com.bratevo.enhance.v2

import android.content.Context
import android.graphics.drawable.Drawable

/**
 * 어댑터 플러그인 패키지명에서 대응하는 타겟 앱의 아이콘/레이블을 가져오는 헬퍼.
 *
 * 타겟 앱의 아이콘과 레이블은 타겟 앱 패키지 자체에서 끌어온다.
 */
object AppIconResolver {

    /** 플러그인 패키지명 → 타겟 앱 패키지명. */
    private val TARGET_OF_PLUGIN: Map<String, String> = mapOf(
        "io.github.exampleuser.bratevo.notes"    to "com.miui.notes",
        "io.github.exampleuser.bratevo.notein"   to "com.orion.notein",
        "io.github.exampleuser.bratevo.creation" to "com.miui.creation",
        "io.github.exampleuser.bratevo.hsjpro"   to "net.huanci.hsjpro",
    )

    /**
     * Returns null for a null or unknown plugin package.
     */
    fun targetOf(pluginPackage: String?): String? = TARGET_OF_PLUGIN[pluginPackage]

    /** 플러그인 패키지의 타겟 앱 아이콘. 매핑 없거나 조회 실패시 null. */
    fun iconForPlugin(context: Context, pluginPackage: String?): Drawable? {
        val target = TARGET_OF_PLUGIN[pluginPackage] ?: return null
        return iconForPackage(context, target)
    }

    /** 일반 패키지 아이콘. 미설치/조회 실패시 null. */
    fun iconForPackage(context: Context, packageName: String): Drawable? =
        runCatching { context.packageManager.getApplicationIcon(packageName) }.getOrNull()

    /**
     * 플러그인 패키지에 대응하는 타겟 앱의 사용자 표시 레이블.
     * 매핑 실패시 플러그인 패키지 자체의 레이블, 그것도 실패하면 패키지명 자체 반환.
     */
    fun labelForPlugin(context: Context, pluginPackage: String?): String {
        val pm = context.packageManager
        // Label lookup order: the target app's label, then the plugin's own label, then the plugin
        // package name.
        val target = pluginPackage?.let { TARGET_OF_PLUGIN[it] }
        if (target != null) {
            // Catching Throwable means any failure here falls through to the plugin label lookup.
            try {
                return pm.getApplicationLabel(pm.getApplicationInfo(target, 0)).toString()
            } catch (e: Throwable) {
                // 타겟 앱 조회 실패시 플러그인 레이블 조회로 넘어간다.
            }
        }
        // If this lookup also fails, the plugin package name is returned, or an empty string when
        // it is null.
        return runCatching {
            pm.getApplicationLabel(pm.getApplicationInfo(pluginPackage ?: "", 0)).toString()
        }.getOrElse { pluginPackage ?: "" }
    }
}
