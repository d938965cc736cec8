package ru.galrivio.location.internal.data.storage

import android.content.Context
import android.content.pm.PackageManager
import android.os.Binder
import ru.galrivio.location.api.LocationAnalyticsService

/**
 * Группа приложений экосистемы и allowlist вызывающих,
 * которым разрешён обмен данными о локации.
 */
internal object LocationSharing {
    /** Приложение экосистемы: release- и debug-пакет одного приложения. */
    data class EcosystemApp(
        val release: String,
        val debug: String,
    ) {
        val variants: List<String> get() = listOf(release, debug)
    }

    val GROUP: List<EcosystemApp> = listOf(
        EcosystemApp(release = "islam.galrivio", debug = "islam.galrivio.debug"),
        EcosystemApp(release = "com.islam.ramadan", debug = "com.islam.ramadan.debug"),
    )

    @Volatile
    var analytics: LocationAnalyticsService? = null

    fun isGroupPackage(packageName: String): Boolean = GROUP.any { packageName in it.variants }

    /**
     * Соседи по экосистеме для [packageName]: пакеты остальных приложений группы в том же
     * варианте (debug или release), что и [packageName]. Пустой список, если пакет не из группы.
     */
    fun siblingsOf(packageName: String): List<String> {
        val owner = GROUP.firstOrNull { packageName in it.variants } ?: return emptyList()
        val isDebug = packageName == owner.debug
        return GROUP.filter { it != owner }.map { if (isDebug) it.debug else it.release }
    }

    /**
     * Проверка, что хотя бы один пакет вызывающего (Binder.getCallingUid) входит в группу
     * экосистемы и подписан тем же сертификатом, что и это приложение, — иначе SecurityException.
     */
    fun enforceTrustedCaller(context: Context, exchangeLabel: String) {
        val uid = Binder.getCallingUid()
        val callers = context.packageManager.getPackagesForUid(uid).orEmpty()
        if (callers.none { isGroupPackage(it) && isSignedLikeSelf(context, it) }) {
            throw SecurityException("Вызывающий (uid=$uid) не входит в группу обмена $exchangeLabel")
        }
    }

    /** Пакет подписан тем же сертификатом, что и это приложение. */
    fun isSignedLikeSelf(context: Context, packageName: String): Boolean =
        context.packageManager.checkSignatures(context.packageName, packageName) == PackageManager.SIGNATURE_MATCH
}
