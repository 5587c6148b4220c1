/*
 * Builds the adapter list for the fixed set of supported plugins and caches one AdapterInfo per
 * plugin package between calls. refresh maps the caller's alive flags onto package names and
 * checks each known plugin's install state through PackageManager. Uninstalled plugins are dropped
 * from the cache, unchanged entries are reused, and the rest are rebuilt by resolve, which asks
 * AppIconResolver for the target package and icon. Every read and write of the map holds its lock,
 * and get returns only what the latest refresh stored.
 */
package com.bratevo.enhance.v2

import android.content.Context
import android.content.pm.PackageInfo
import android.graphics.drawable.Drawable

/**
 * 프로세스 한 생명주기 동안 유효한 어댑터 정보 캐시.
 *
 * [refresh] 는 호출자가 이미 계산한 [aliveFlags] (registeredPackages 와 1:1 대응) 를
 * 받아서 인덱스 매칭만 한다.
 */
object AdapterInfoCache {

    /** 지원하는 전체 애드온 플러그인 패키지 목록. */
    private val KNOWN_PLUGINS = listOf(
        "io.github.exampleuser.bratevo.notes",
        "io.github.exampleuser.bratevo.notein",
        "io.github.exampleuser.bratevo.creation",
        "io.github.exampleuser.bratevo.hsjpro",
    )

    /**
     * Keyed by plugin package and holding only plugins that were installed when last refreshed, so
     * the installed check on reuse is always true for stored entries.
     */
    private val cache = HashMap<String, AdapterInfo>()

    /**
     * [registeredPackages] 와 [aliveFlags] 가 인덱스로 1:1 대응됨.
     * [aliveFlags] 길이가 맞지 않거나 누락된 항목은 false 로 간주한다.
     *
     * 설치 상태를 매 호출마다 항상 재조회하지만, 캐시는 아래 조건을 모두 만족할 때만 재사용한다:
     *  - alive 동일
     *  - 캐시 항목이 이전에 installed 였음
     *  - 플러그인 versionCode 가 캐시 항목의 versionCode 와 동일
     */
    fun refresh(context: Context, registeredPackages: Array<String>, aliveFlags: BooleanArray): List<AdapterInfo> {
        synchronized(cache) {
            val aliveByPackage = HashMap<String, Boolean>(registeredPackages.size).apply {
                // Missing flags default to false: packages [a, b] with flags [true] give a→true,
                // b→false; if a package repeats, its last index wins.
                registeredPackages.forEachIndexed { i, pkg -> this[pkg] = aliveFlags.getOrElse(i) { false } }
            }
            val out = ArrayList<AdapterInfo>(KNOWN_PLUGINS.size)
            for (pkg in KNOWN_PLUGINS) {
                // 설치 여부는 alive 여부와 독립적으로 매번 확인하여 미설치 어댑터가 목록에서 제외되도록 한다.
                if (!isInstalled(context, pkg)) {
                    cache.remove(pkg)
                    continue
                }
                // A known plugin absent from registeredPackages is treated as not alive.
                val alive = aliveByPackage[pkg] ?: false
                val cached = cache[pkg]
                if (cached != null && cached.alive == alive && cached.installed && !versionChanged(context, pkg, cached)) {
                    out.add(cached)
                    continue
                }
                val fresh = resolve(context, pkg, alive, installed = true)
                cache[pkg] = fresh
                out.add(fresh)
            }
            // Prunes any key not returned in this pass, so get never serves an entry left over
            // from an earlier refresh.
            cache.keys.retainAll(out.map { it.pluginPackage }.toSet())
            // Output order follows display labels, not the order of KNOWN_PLUGINS.
            return out.sortedBy { it.label }
        }
    }

    /** 단일 조회. 캐시 없으면 null. */
    fun get(pluginPackage: String): AdapterInfo? = synchronized(cache) { cache[pluginPackage] }

    /**
     * Any exception from getPackageInfo, not only a missing package, counts as not installed.
     */
    private fun isInstalled(context: Context, pkg: String): Boolean =
        runCatching { context.packageManager.getPackageInfo(pkg, 0) }.isSuccess

    /** 캐시된 versionCode 와 현재 설치된 versionCode 가 다른지 확인 (업그레이드/다운그레이드). */
    private fun versionChanged(context: Context, pkg: String, cached: AdapterInfo): Boolean {
        // When the version lookup fails this returns false, so the cached entry is kept rather
        // than rebuilt.
        val currentVersionCode = runCatching {
            context.packageManager.getPackageInfo(pkg, 0).versionCode
        }.getOrNull() ?: return false
        return currentVersionCode != cached.versionCode
    }

    private fun resolve(context: Context, pkg: String, alive: Boolean, installed: Boolean): AdapterInfo {
        val pm = context.packageManager
        val targetPkg = AppIconResolver.targetOf(pkg)
        val info: PackageInfo? = runCatching { pm.getPackageInfo(pkg, 0) }.getOrNull()
        // The label comes from the target app when a mapping exists, otherwise from the plugin
        // package itself.
        val labelPkg = targetPkg ?: pkg
        val label = runCatching {
            pm.getApplicationLabel(pm.getApplicationInfo(labelPkg, 0)).toString()
        }.getOrElse { pkg }  // 조회 실패시 플러그인 패키지명으로 폴백.
        val icon: Drawable? = targetPkg?.let { AppIconResolver.iconForPackage(context, it) }
        return AdapterInfo(
            pluginPackage = pkg,
            targetPackage = targetPkg,
            label = label,
            versionName = info?.versionName,
            versionCode = info?.versionCode ?: 0,
            icon = icon,
            alive = alive,
            installed = installed,
        )
    }
}
