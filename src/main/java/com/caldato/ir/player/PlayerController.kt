/*
 * Plays a queue of tracks through an AudioEngine and keeps one PlayerState flow as the record of
 * what is playing. A coroutine calls tick every 250 ms. Each tick drains engine errors, remote
 * commands and end-of-track signals, copies position, duration and play state into the flow, and
 * pushes now-playing info back to the engine. Every track change runs through loadCurrent, which
 * resets state, resolves the URI in a cancellable job and passes it to the engine only if that
 * track is still current. Queue edits keep index and originalQueue aligned, because originalQueue
 * holds the unshuffled order that toggleShuffle restores.
 */
package com.caldato.ir.player

import com.caldato.ir.data.Track
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Framework-free playback controller. State mutations go through
 * `_state.update { }`. The engine is polled every 250 ms (4 Hz) for position,
 * play-state and natural completion.
 */
class PlayerController(
  private val scope: CoroutineScope,
  private val engine: AudioEngine,
  /** Resolves a track to a playable URI. */
  private val resolve: suspend (Track) -> String,
) {
  private val _state = MutableStateFlow(PlayerState())
  val state: StateFlow<PlayerState> = _state.asStateFlow()

  private var loadJob: Job? = null
  private var originalQueue: List<Track> = emptyList()

  /** Called with the play progress reported by the meter. */
  var onPlay: (PlayProgress) -> Unit = {}
  /**
   * The lambda reads onPlay on every call, so a value assigned to onPlay after construction still
   * receives progress.
   */
  private val meter = PlayMeter({ onPlay(it) })

  init {
    // The loop stops only when scope is cancelled. Because tick runs before the first delay, the
    // first poll happens immediately.
    scope.launch {
      while (isActive) {
        tick()
        delay(250)
      }
    }
  }

  private fun tick() {
    // Surface engine errors.
    engine.takeError()?.let { err -> _state.update { s -> s.copy(error = err, isPlaying = false) } }
    // Remote transport commands.
    var remote = engine.takeRemoteCommand()
    // Every command queued since the last tick is handled, in arrival order, before position is
    // sampled.
    while (remote != null) {
      when {
        remote == "play" -> resume()
        remote == "pause" -> pause()
        remote == "toggle" -> toggle()
        remote == "stop" -> pause() // keep queue + position for recovery
        remote == "next" -> next()
        remote == "previous" -> previous()
        // A payload that is not a number is ignored. The target is clamped to [0, duration], with
        // no upper bound while duration is 0. For example, "seek:-500" becomes 0, and "seek:90000"
        // becomes 60000 when duration is 60000.
        remote.startsWith("seek:") -> remote.removePrefix("seek:").toLongOrNull()?.let { ms ->
          val dur = _state.value.durationMs
          seekTo(ms.coerceIn(0, dur.takeIf { it > 0 } ?: Long.MAX_VALUE))
        }
      }
      remote = engine.takeRemoteCommand()
    }
    // When a track ends, this tick skips sampling, because onEnded may already have reset state
    // for the next load.
    if (engine.takeEnded()) {
      onEnded()
      publishNowPlaying()
      return
    }
    val s = _state.value
    // While preparing, the state keeps the zeroed position and the track's own duration set by
    // loadCurrent.
    if (s.current != null && !s.preparing) {
      // An engine duration of 0 or less falls back to the track's stored duration.
      val duration = engine.durationMs().takeIf { it > 0 } ?: s.current?.durationMs ?: 0L
      val pos = engine.positionMs()
      val playing = engine.isPlaying()
      meter.sample(s.current, pos, duration, playing)
      _state.update { it.copy(positionMs = pos, durationMs = duration, isPlaying = playing) }
    }
    publishNowPlaying()
  }

  /** Pushes the current track, progress and transport availability to the
   *  engine's now-playing info. Runs on every 250ms tick. */
  private fun publishNowPlaying() {
    val s = _state.value
    val t = s.current
    engine.updateNowPlaying(
      if (t == null) {
        NowPlaying(false)
      } else {
        // canNext and canPrevious are both true for any non-empty queue, since next and previous
        // wrap around or restart instead of stopping.
        NowPlaying(
          hasTrack = true,
          trackId = t.key,
          title = t.title,
          artist = t.artist,
          album = t.album,
          durationMs = s.durationMs,
          positionMs = s.positionMs,
          playing = s.isPlaying || s.preparing,
          canNext = s.queue.isNotEmpty(),
          canPrevious = s.queue.isNotEmpty(),
        )
      },
    )
  }

  // ── Queue loading ─────────────────────────────────────────────────

  fun playQueue(tracks: List<Track>, startIndex: Int) {
    if (tracks.isEmpty()) return
    // originalQueue always keeps the caller's order, even when the played queue is shuffled.
    originalQueue = tracks
    // An out-of-range start is clamped, so startIndex 7 with 3 tracks plays index 2.
    val start = startIndex.coerceIn(tracks.indices)
    val queue = if (_state.value.shuffle) {
      // Current track leads; the rest play in random order.
      listOf(tracks[start]) + tracks.filterIndexed { i, _ -> i != start }.shuffled()
    } else {
      tracks
    }
    _state.update { it.copy(queue = queue, index = if (it.shuffle) 0 else start) }
    loadCurrent()
  }

  private fun loadCurrent() {
    val track = _state.value.current ?: return
    // Cancelling the earlier job keeps a slow resolve from finishing after a newer load.
    loadJob?.cancel()
    meter.finish(false)
    engine.stop()
    _state.update {
      it.copy(
        positionMs = 0,
        durationMs = track.durationMs,
        isPlaying = false,
        preparing = true,
        error = null,
      )
    }
    loadJob = scope.launch {
      val uri = try {
        resolve(track)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Throwable) {
        _state.update { it.copy(preparing = false, error = e.message ?: "Could not load track") }
        return@launch
      }
      // Only apply if still current (user may have skipped while resolving).
      if (_state.value.current?.key != track.key) return@launch
      engine.load(uri, track.title, track.artist)
      meter.start(track)
      _state.update { it.copy(preparing = false, isPlaying = true) }
    }
  }

  private fun onEnded() {
    val s = _state.value
    // finish(true) closes the meter for the track that played to its end.
    meter.finish(true)
    when {
      s.queue.isEmpty() -> _state.update { it.copy(isPlaying = false, positionMs = 0) }
      // Repeat One or a single-track queue replays in place without resolving again, so the meter
      // is started anew.
      s.repeat == RepeatMode.One || s.queue.size == 1 -> {
        engine.seekTo(0)
        engine.play()
        s.current?.let(meter::start)
      }
      else -> {
        // The last track wraps to the first, so the queue loops: index 4 of 5 becomes 0.
        _state.update { it.copy(index = (it.index + 1) % it.queue.size) }
        loadCurrent()
      }
    }
  }

  // ── Transport ─────────────────────────────────────────────────────

  fun toggle() = if (_state.value.isPlaying) pause() else resume()

  fun pause() {
    engine.pause()
    _state.update { it.copy(isPlaying = false) }
    // checkpoint, not finish, leaves the meter open for the same track.
    meter.checkpoint()
  }

  fun resume() {
    val s = _state.value
    if (s.current == null) return
    if (s.error != null) {
      // An errored load left nothing to play — load the track again.
      loadCurrent()
      return
    }
    engine.play()
    _state.update { it.copy(isPlaying = true) }
  }

  fun next() {
    val s = _state.value
    if (s.queue.isEmpty()) return
    if (s.queue.size == 1) {
      // Single-track queue (e.g. play-now with nothing queued): restart it
      // rather than "reloading over the exact same item" — matches the
      // restart branch of previous().
      restart()
      // restart only seeks. The explicit play makes next start playback even when paused, unlike
      // previous.
      engine.play()
      _state.update { it.copy(isPlaying = true) }
      return
    }
    _state.update { it.copy(index = (it.index + 1) % it.queue.size) }
    loadCurrent()
  }

  fun previous() {
    val s = _state.value
    if (s.queue.isEmpty()) return
    // Beyond 3 s into a track, previous restarts it. Earlier, it steps back with wrap-around:
    // index 0 of 4 becomes 3.
    if (engine.positionMs() > 3000 || s.queue.size == 1) {
      restart()
      return
    }
    _state.update { it.copy(index = (it.index - 1 + it.queue.size) % it.queue.size) }
    loadCurrent()
  }

  private fun restart() {
    seekTo(0)
    // While still preparing, the meter is left alone because the load job starts it when the
    // engine is loaded.
    _state.value.current?.takeIf { !_state.value.preparing }?.let(meter::start)
  }
  fun seekTo(ms: Long) {
    engine.seekTo(ms)
    _state.update { it.copy(positionMs = ms) }
  }

  // ── Volume ──────────────────────────────────────────────────────────

  fun setVolume(v: Float) {
    val vol = v.coerceIn(0f, 1f)
    // Any non-zero volume clears mute. Mute survives only if the new volume is 0.
    _state.update { it.copy(volume = vol, muted = it.muted && vol == 0f) }
    applyVolume()
  }

  /** Restores a saved volume and mute state as-is — no mute-toggle side effects. */
  fun restoreVolume(v: Float, muted: Boolean) {
    _state.update { it.copy(volume = v.coerceIn(0f, 1f), muted = muted) }
    applyVolume()
  }

  fun toggleMute() {
    _state.update {
      // Unmuting at zero volume jumps to 0.5 so the result is audible.
      if (it.volume == 0f) it.copy(volume = 0.5f, muted = false)
      else it.copy(muted = !it.muted)
    }
    applyVolume()
  }

  /**
   * Quadratic curve: the slider value is squared before it reaches the
   * engine; muted sends zero.
   */
  private fun applyVolume() {
    val s = _state.value
    // For example, a slider value of 0.5 reaches the engine as 0.25.
    engine.setVolume(if (s.muted) 0f else s.volume * s.volume)
  }

  // ── Shuffle / repeat ──────────────────────────────────────────────

  fun toggleShuffle() {
    val s = _state.value
    val cur = s.current
    if (s.shuffle) {
      // Restore the original order, keeping the current track playing.
      val restored = originalQueue.ifEmpty { s.queue }
      _state.update {
        it.copy(queue = restored, index = restored.indexOfFirst { t -> t.key == cur?.key }, shuffle = false)
      }
    } else {
      // The current entry is dropped by position, so other copies of the same track stay in the
      // shuffle.
      val rest = s.queue.filterIndexed { i, _ -> i != s.index }.shuffled()
      _state.update {
        it.copy(
          queue = listOfNotNull(cur) + rest,
          index = if (cur != null) 0 else -1,
          shuffle = true,
        )
      }
    }
  }

  fun cycleRepeat() {
    // Only Off and One are cycled, and any mode other than Off becomes Off.
    _state.update { it.copy(repeat = if (it.repeat == RepeatMode.Off) RepeatMode.One else RepeatMode.Off) }
  }

  // ── Queue ─────────────────────────────────────────────────────────

  fun playNext(track: Track) {
    val s = _state.value
    if (s.current == null) {
      playQueue(listOf(track), 0)
      return
    }
    // The new track goes directly after the current one, and with no current track it starts a
    // one-track queue.
    val at = s.index + 1
    _state.update {
      it.copy(queue = it.queue.toMutableList().also { q -> q.add(at, track) })
    }
    // Keep originalQueue in sync: shuffle toggle-off restores from it.
    if (s.shuffle) {
      // In shuffle, the track goes after the current track's spot in the original order, or at the
      // end if that spot is missing.
      val cur = originalQueue.indexOfFirst { it.key == s.current?.key }
      originalQueue = originalQueue.toMutableList()
        .apply { add(if (cur >= 0) cur + 1 else size, track) }
    } else {
      originalQueue = _state.value.queue
    }
  }

  fun addToQueue(track: Track) {
    addToQueue(listOf(track))
  }

  fun addToQueue(tracks: List<Track>) {
    if (tracks.isEmpty()) return
    if (_state.value.current == null) {
      playQueue(tracks, 0)
      return
    }
    _state.update { it.copy(queue = it.queue + tracks) }
    // In shuffle, both lists get the tracks appended. Otherwise the original order simply mirrors
    // the queue.
    originalQueue = if (_state.value.shuffle) {
      originalQueue + tracks
    } else {
      _state.value.queue
    }
  }

  fun jumpTo(i: Int) {
    // An out-of-range index is ignored, and a valid one always reloads, even if it is the current
    // index.
    if (i !in _state.value.queue.indices) return
    _state.update { it.copy(index = i) }
    loadCurrent()
  }

  fun removeAt(i: Int) {
    val s = _state.value
    if (i !in s.queue.indices) return
    val removed = s.queue[i]
    val queue = s.queue.toMutableList().apply { removeAt(i) }
    if (queue.isEmpty()) {
      clearQueue()
      return
    }
    // Removing an earlier entry shifts the current index down: index 2 with i=0 gives 1. Removing
    // the current last entry wraps: i=4 in a queue of 5 gives 0.
    val newIndex = when {
      i < s.index -> s.index - 1
      i == s.index -> i % queue.size
      else -> s.index
    }
    _state.update { it.copy(queue = queue, index = newIndex) }
    if (s.shuffle) {
      originalQueue = originalQueue.toMutableList().apply {
        // In shuffle, only the first original entry with the removed key is deleted.
        val o = indexOfFirst { t -> t.key == removed.key }
        if (o >= 0) removeAt(o)
      }
    } else {
      originalQueue = queue
    }
    // Playback is reloaded only when the removed entry was the current one.
    if (i == s.index) loadCurrent()
  }

  fun move(from: Int, to: Int) {
    val s = _state.value
    if (from !in s.queue.indices || to !in s.queue.indices || from == to) return
    val queue = s.queue.toMutableList().apply { add(to, removeAt(from)) }
    // The current index follows the moved track or shifts by one. With index 3, moving 1 to 5
    // gives 2, and moving 5 to 0 gives 4.
    val newIndex = when {
      s.index == from -> to
      from < s.index && to >= s.index -> s.index - 1
      from > s.index && to <= s.index -> s.index + 1
      else -> s.index
    }
    _state.update { it.copy(queue = queue, index = newIndex) }
    // A reorder made while shuffled leaves the original order untouched.
    if (!s.shuffle) originalQueue = queue
  }

  fun clearUpNext() {
    val cur = _state.value.current ?: return
    _state.update { it.copy(queue = listOf(cur), index = 0) }
    // The original order is cut as well, so turning shuffle off later cannot bring back the
    // cleared tracks.
    originalQueue = listOf(cur)
  }

  fun clearQueue() {
    loadJob?.cancel()
    meter.finish(false)
    engine.stop()
    engine.pause()
    originalQueue = emptyList()
    _state.update {
      // Shuffle, repeat, volume and mute are kept. Every other field returns to the PlayerState
      // defaults.
      PlayerState(shuffle = it.shuffle, repeat = it.repeat, volume = it.volume, muted = it.muted)
    }
  }

  /**
   * Tracks are matched by key, and any track with no entry in byKey is kept unchanged.
   */
  fun refreshTracks(byKey: Map<String, Track>) {
    _state.update { s ->
      s.copy(queue = s.queue.map { byKey[it.key] ?: it })
    }
    // The shuffle-off order is refreshed too, so turning shuffle off keeps the new track data.
    originalQueue = originalQueue.map { byKey[it.key] ?: it }
  }

  fun clearError() {
    _state.update { it.copy(error = null) }
  }
}
