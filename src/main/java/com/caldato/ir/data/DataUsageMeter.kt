package com.caldato.ir.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Lokálny meter dátovej prevádzky: záznamy zoskupené podľa mesiaca, druhu
 * a typu siete, perzistované v prefs.
 */
class DataUsageMeter(
    private val prefs: Prefs,
    scope: CoroutineScope,
    private val nowSeconds: () -> Long,
    private val network: () -> NetworkKind,
) {
    private val json = Json { ignoreUnknownKeys = true }
    private val ser = ListSerializer(UsageRecord.serializer())

    /**
     * Stored records are decoded once, at construction. A missing key or JSON that fails to decode
     * both yield an empty list instead of an exception.
     */
    private val _records = MutableStateFlow(
        prefs.get(K_USAGE)?.let { runCatching { json.decodeFromString(ser, it) }.getOrNull() }
            ?: emptyList()
    )
    val records: StateFlow<List<UsageRecord>> = _records

    /** Začiatok merania — prvý štart uloží aktuálny čas, nie epoch. */
    private val _since = MutableStateFlow(
        prefs.get(K_SINCE)?.toLongOrNull()
            ?: nowSeconds().also { prefs.set(K_SINCE, it.toString()) }
    )
    val since: StateFlow<Long> = _since

    /**
     * netAt holds the nowSeconds() value of the last network probe. Long.MIN_VALUE means no probe
     * has happened yet, so the first call always queries.
     */
    private var netAt = Long.MIN_VALUE
    private var net = NetworkKind.Unknown

    init {
        // Throttled persist — zápis najviac raz za 2 s.
        scope.launch {
            // drop(1) skips the value loaded at startup, so it isn't written straight back. While
            // the 2 s delay runs, conflate keeps only the newest list, so a burst of adds becomes
            // a single write.
            _records.drop(1).conflate().collect {
                prefs.set(K_USAGE, json.encodeToString(ser, it))
                delay(2_000)
            }
        }
    }

    /** Aktuálny sieťový kontext s 5s cache. */
    private fun currentNetwork(now: Long): NetworkKind {
        // The cached result is reused for under 5 seconds. For example, a probe at 100 serves
        // calls at 101 to 104, and the next probe happens at 105. A throwing provider gives
        // Unknown, which is cached the same way.
        if (netAt == Long.MIN_VALUE || now - netAt >= 5) {
            net = runCatching { network() }.getOrDefault(NetworkKind.Unknown)
            netAt = now
        }
        return net
    }

    fun add(
        kind: UsageKind,
        bytes: Long,
        audioId: Long = 0L,
        artist: String = "",
        title: String = "",
    ) {
        // Zero or negative byte counts are ignored and never create a bucket.
        if (bytes <= 0L) return
        val now = nowSeconds()
        val rec = UsageRecord(
            month = monthOf(now),
            kind = kind,
            network = currentNetwork(now),
            audioId = audioId,
            artist = artist,
            title = title,
            bytes = bytes,
        )
        // update may rerun the lambda if the list changes concurrently, which is why addTo has no
        // side effects.
        _records.update { addTo(it, rec) }
    }

    /** Vynuluje oba počítadlá (aj perzistenciu). */
    fun reset() {
        _records.value = emptyList()
        _since.value = nowSeconds()
        prefs.set(K_SINCE, _since.value.toString())
        prefs.set(K_USAGE, null)
    }

    companion object {
        private const val K_USAGE = "data_usage"
        private const val K_SINCE = "data_usage_since"

        /**
         * Adds rec's bytes to the first record in the same bucket, so 300 + 200 gives 500. A
         * non-blank new artist or title replaces the stored one, and a blank one keeps the old
         * value. The result is a new list, and the input list is left unchanged.
         */
        fun addTo(list: List<UsageRecord>, rec: UsageRecord): List<UsageRecord> {
            val i = list.indexOfFirst { it.sameBucket(rec) }
            if (i < 0) return list + rec
            val old = list[i]
            val m = list.toMutableList()
            m[i] = old.copy(
                bytes = old.bytes + rec.bytes,
                artist = rec.artist.ifBlank { old.artist },
                title = rec.title.ifBlank { old.title },
            )
            return m
        }
    }
}
