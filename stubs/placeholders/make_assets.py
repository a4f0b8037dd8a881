#!/usr/bin/python3
"""PLACEHOLDER assets for the Orki voice pipeline (run with /usr/bin/python3, Debian's python3-onnx + numpy).

Everything this script writes stands in for real models and real recordings that are not available here:
the openWakeWord "Oi Orki" models, the WeSpeaker ResNet34 and CAM++ speaker encoders, the recorded fixed
phrases and the waiting-cue sounds. The stand-ins keep the exact signatures the Kotlin code feeds and reads,
are computed from their input, and are tiny. They are NOT trained models: the wake "detector" fires on about
a second of loud sound (any voice, any words, also loud noise), and the speaker "encoders" only separate
voices that differ clearly (espeak-ng es vs es+f4 / es+f2), not people in general: speaker.onnx follows the
pitch whatever the words (es at about 75-130 Hz, es+f4 / es+f2 at about 140-250 Hz; another voice at the same
pitch still matches), and campplus, which only hears the short "Sí", how the bands move together in that one
word. Output is byte-for-byte deterministic.

Files (under src/main/assets/orki/):
  melspectrogram.onnx   input [1,1760] int16-scale samples -> [1,1,8,32]. It looks only at the newest 1280
                        samples (the chunk), in 8 blocks of 160: v = 10*log10(mean(x^2)+1) - 10, copied
                        to the 32 bins. OrkiWakeWord's v/10+2 then gives log10(mean(x^2)+1)+1, so digital
                        silence is 1.0, exactly the value OrkiWakeWord preloads as "silence".
  embedding_model.onnx  [1,76,32,1] -> [1,1,1,96]: the share of loud frames in the 76-frame (0.76 s)
                        window, mean(sigmoid(3*(m-6))) (m = 6 is an RMS of about 316), copied to 96 values.
  orki.onnx             [1,16,96] -> [1,1]: p(wake) = sigmoid(12*(mean(x) - 0.4)), i.e. it rises above
                        0.55 after about one second of loud sound (speech at a normal level).
  speaker.onnx          "feats" [1,T,80] -> "embs" [1,256]. OrkiSpeakerFeatures removes each bin's mean over
                        the utterance, so the long-term spectrum is gone; what survives in each frame is the
                        harmonic ripple of the voice's pitch across the low bins. The graph takes mel bins 1..23
                        (about 66-810 Hz), subtracts from each the mean of its neighbours up to 2 bins away, and
                        correlates that ripple with the ripple of a pulse train at 33 candidate pitches
                        (60-300 Hz, log-spaced; templates computed here through the same front end). Each
                        frame's correlations are averaged with its two neighbours', softmax(5 * c) picks a pitch
                        softly, and the picks are averaged over the frames louder than the utterance average
                        (mean over bins > 0). That pitch histogram is blurred by a Gaussian of 0.4 octave, the
                        mean histogram of other espeak-ng voices (BACKGROUND_SPEAKER) is subtracted, and it is
                        padded with zeros to 256.
  orki-speaker-campplus-v1.onnx   "input" [1,T,80] -> "output" [1,192]: what survives the per-bin mean removal
                        of one short word is how the bands move together. The graph pools the 80 log-mel bins
                        into 20 adjacent bands, takes all frames (it gets the voiced stretch cut by
                        OrkiShortReplyPolicy.sample), computes the correlation matrix of the bands over them (the
                        per-bin offset cancels out), keeps its 190 upper-triangle entries, subtracts 0.8 of the
                        average pattern of other espeak-ng voices (BACKGROUND_CAMPPLUS) and pads with zeros to
                        192. The word is always "Sí", so the pattern holds for a voice at any speaking rate.
  Both BACKGROUND constants below are made by --derive-background. No trained weights; the code L2-normalises
  the speaker vectors.
  fixed/manifest.json + fixed/*.mp3   the fixed Spanish lines the code speaks, as espeak-ng speech
                        (voice es) encoded by lame: MPEG-1 Layer III, 32 kHz, mono, 32 kbit/s CBR.
  cue/cue-1.mp3 .. cue-3.mp3          three soft tones (about 0.5, 0.6 and 0.75 s) for the waiting cue
                        (the shuffle bag of OrkiReceiptBag over the .mp3 files in orki/cue/).

The SHA-256 of speaker.onnx and orki-speaker-campplus-v1.onnx are pinned in the Kotlin code
(speaker.onnx: OrkiSpeakerEncoder, OrkiSpeakerPolicy.MODEL_SHA; campplus: OrkiCamShortReplyEncoder.MODEL_SHA
(once OrkiResearchSpeakerEncoder), OrkiCamShortReplyPolicy.MODEL_SHA, OrkiRequestAdoption, OrkiRequestAdoptionVerifier);
the script prints the digests. If the models change, those pins must change with them.

Usage:  /usr/bin/python3 stubs/placeholders/make_assets.py            # write everything
        /usr/bin/python3 stubs/placeholders/make_assets.py --models   # only the ONNX files
        /usr/bin/python3 stubs/placeholders/make_assets.py --derive-background   # print new BACKGROUND
The MP3s need espeak-ng and lame (apt-get install espeak-ng lame); the models need nothing but onnx/numpy.
"""
import argparse
import functools
import hashlib
import json
import math
import os
import shutil
import subprocess
import sys
import tempfile
import wave

import numpy as np
import onnx
from onnx import TensorProto, helper, numpy_helper

ROOT = os.path.dirname(os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
ORKI = os.path.join(ROOT, "src", "main", "assets", "orki")
OPSET = 17
IR_VERSION = 8

# ---------------------------------------------------------------------------------------------
# ONNX helpers


def const(name, array):
    return helper.make_node("Constant", [], [name], value=numpy_helper.from_array(array, name + "_value"))


def f32(values):
    return np.asarray(values, dtype=np.float32)


def i64(values):
    return np.asarray(values, dtype=np.int64)


def save_model(path, nodes, inputs, outputs, doc):
    graph = helper.make_graph(nodes, os.path.splitext(os.path.basename(path))[0], inputs, outputs)
    model = helper.make_model(
        graph,
        producer_name="orki-placeholder",
        producer_version="1",
        doc_string=doc,
        opset_imports=[helper.make_opsetid("", OPSET)],
    )
    model.ir_version = IR_VERSION
    onnx.checker.check_model(model)
    data = model.SerializeToString()
    with open(path, "wb") as out:
        out.write(data)
    return hashlib.sha256(data).hexdigest()


# ---------------------------------------------------------------------------------------------
# Wake word (OrkiWakeWord.kt: CONTEXT 480 + CHUNK 1280 samples, 32 mel bins, 76-frame window, 16 x 96)

WAKE_LOUD_LEVEL = 6.0   # normalised frame value log10(mean(x^2)+1)+1 at which a frame counts half loud
WAKE_LOUD_SLOPE = 3.0
WAKE_SHARE = 0.4        # share of loud frames at which p(wake) = 0.5
WAKE_SLOPE = 12.0


def write_wake_models():
    digests = {}
    placeholder = "PLACEHOLDER (not trained): "

    nodes = [
        const("starts", i64([480])), const("ends", i64([1760])), const("axes", i64([1])),
        helper.make_node("Slice", ["input", "starts", "ends", "axes"], ["chunk"]),
        const("blocks_shape", i64([8, 160])),
        helper.make_node("Reshape", ["chunk", "blocks_shape"], ["blocks"]),
        helper.make_node("Mul", ["blocks", "blocks"], ["squares"]),
        helper.make_node("ReduceMean", ["squares"], ["power"], axes=[1], keepdims=1),
        const("one", f32(1.0)),
        helper.make_node("Add", ["power", "one"], ["power1"]),
        helper.make_node("Log", ["power1"], ["ln_power"]),
        const("db_per_neper", f32(10.0 / math.log(10.0))),
        helper.make_node("Mul", ["ln_power", "db_per_neper"], ["db"]),
        const("ten", f32(10.0)),
        helper.make_node("Sub", ["db", "ten"], ["level"]),
        const("bins", f32(np.ones((1, 32)))),
        helper.make_node("Mul", ["level", "bins"], ["frames"]),
        const("out_shape", i64([1, 1, 8, 32])),
        helper.make_node("Reshape", ["frames", "out_shape"], ["output"]),
    ]
    digests["melspectrogram.onnx"] = save_model(
        os.path.join(ORKI, "melspectrogram.onnx"), nodes,
        [helper.make_tensor_value_info("input", TensorProto.FLOAT, [1, 1760])],
        [helper.make_tensor_value_info("output", TensorProto.FLOAT, [1, 1, 8, 32])],
        placeholder + "8 frames of 160 samples over the newest 1280 samples; 10*log10(mean(x^2)+1)-10 in all 32 bins.",
    )

    nodes = [
        const("level", f32(WAKE_LOUD_LEVEL)),
        helper.make_node("Sub", ["input_1", "level"], ["above"]),
        const("slope", f32(WAKE_LOUD_SLOPE)),
        helper.make_node("Mul", ["above", "slope"], ["scaled"]),
        helper.make_node("Sigmoid", ["scaled"], ["loud"]),
        helper.make_node("ReduceMean", ["loud"], ["share"], keepdims=1),
        const("width", f32(np.ones((1, 1, 1, 96)))),
        helper.make_node("Mul", ["share", "width"], ["output"]),
    ]
    digests["embedding_model.onnx"] = save_model(
        os.path.join(ORKI, "embedding_model.onnx"), nodes,
        [helper.make_tensor_value_info("input_1", TensorProto.FLOAT, [1, 76, 32, 1])],
        [helper.make_tensor_value_info("output", TensorProto.FLOAT, [1, 1, 1, 96])],
        placeholder + "share of loud frames in the window, repeated 96 times.",
    )

    nodes = [
        helper.make_node("ReduceMean", ["input"], ["share"], axes=[1, 2], keepdims=0),
        const("center", f32(WAKE_SHARE)),
        helper.make_node("Sub", ["share", "center"], ["above"]),
        const("slope", f32(WAKE_SLOPE)),
        helper.make_node("Mul", ["above", "slope"], ["logit"]),
        const("out_shape", i64([1, 1])),
        helper.make_node("Reshape", ["logit", "out_shape"], ["logit2"]),
        helper.make_node("Sigmoid", ["logit2"], ["output"]),
    ]
    digests["orki.onnx"] = save_model(
        os.path.join(ORKI, "orki.onnx"), nodes,
        [helper.make_tensor_value_info("input", TensorProto.FLOAT, [1, 16, 96])],
        [helper.make_tensor_value_info("output", TensorProto.FLOAT, [1, 1])],
        placeholder + "p(wake) = sigmoid(12*(mean loud share - 0.4)); any ~1 s of loud sound wakes it.",
    )
    return digests


# ---------------------------------------------------------------------------------------------
# Speaker encoders (features from OrkiSpeakerFeatures.kt: [T, 80] log-mel, each bin mean-removed)

PITCH_BINS = (1, 24)      # mel bins 1..23 (centres about 66 to 810 Hz), where the lowest harmonics lie
DETREND_HALF = 2          # each bin minus the mean of its neighbours up to 2 bins away: only the ripple is left
PITCH_STEPS = 33          # candidate pitches 60 .. 300 Hz, evenly spaced on a log scale
PITCH_LOW, PITCH_HIGH = 60.0, 300.0
SHARPNESS = 5.0           # softmax slope over the frame's template correlations
SPREAD = 0.4              # octaves: Gaussian blur of the pitch histogram


def detrend_matrix():
    """80 x K: picks PITCH_BINS and subtracts from each bin the mean of its neighbourhood."""
    b0, b1 = PITCH_BINS
    k = b1 - b0
    d = np.zeros((80, k))
    for i in range(k):
        a, b = max(0, i - DETREND_HALF), min(k, i + DETREND_HALF + 1)
        d[b0 + a:b0 + b, i] -= 1.0 / (b - a)
        d[b0 + i, i] += 1.0
    return d


def pitch_candidates():
    return PITCH_LOW * (PITCH_HIGH / PITCH_LOW) ** (np.arange(PITCH_STEPS) / (PITCH_STEPS - 1))


@functools.lru_cache(maxsize=None)
def pitch_templates():
    """K x P: the detrended log-mel ripple of a 1 s pulse train at each candidate pitch, unit length."""
    columns = []
    for f0 in pitch_candidates():
        pulses = np.diff(np.floor(np.arange(1, 16001) * f0 / 16000.0), prepend=0.0)
        signal = np.convolve(pulses, np.exp(-np.arange(80) / 20.0))[:16000]
        frames = speaker_features(10000.0 * signal / np.abs(signal).max(), centred=False)
        ripple = frames[5:-5].mean(axis=0) @ detrend_matrix()
        columns.append(ripple / np.linalg.norm(ripple))
    return np.round(np.stack(columns, axis=1), 4)


def pitch_blur():
    octave = np.log2(pitch_candidates())
    return np.exp(-0.5 * ((octave[:, None] - octave[None, :]) / SPREAD) ** 2)


def pitch_histogram(features):
    """numpy mirror of speaker.onnx before the background is subtracted (used by --derive-background)."""
    x = np.asarray(features, dtype=np.float64).reshape(-1, 80)
    w = (x.mean(axis=1) > 0).astype(np.float64)[:, None]
    r = x @ detrend_matrix()
    c = r @ pitch_templates() / np.sqrt((r * r).sum(axis=1, keepdims=True) + 1e-6)
    padded = np.pad(c, ((1, 1), (0, 0)))
    counts = np.pad(np.ones(len(c)), 1)
    c = (padded[:-2] + padded[1:-1] + padded[2:]) / (counts[:-2] + counts[1:-1] + counts[2:])[:, None]
    e = np.exp(SHARPNESS * (c - c.max(axis=1, keepdims=True)))
    q = e / e.sum(axis=1, keepdims=True)
    return ((q * w).sum(axis=0) / (w.sum() + 1e-6)) @ pitch_blur()


def pitch_nodes(input_name, output_name, width, background):
    assert len(background) == PITCH_STEPS <= width
    return [
        const("rows_shape", i64([-1, 80])),
        helper.make_node("Reshape", [input_name, "rows_shape"], ["x"]),
        # frame weight 1 for frames louder than the utterance average (features are mean-normalised per bin)
        helper.make_node("ReduceMean", ["x"], ["frame_level"], axes=[1], keepdims=1),
        const("zero", f32(0.0)),
        helper.make_node("Greater", ["frame_level", "zero"], ["loud"]),
        helper.make_node("Cast", ["loud"], ["w"], to=TensorProto.FLOAT),
        # the low bins' ripple, correlated with the pulse-train template of each candidate pitch
        const("detrend", f32(detrend_matrix())),
        helper.make_node("MatMul", ["x", "detrend"], ["r"]),
        helper.make_node("Mul", ["r", "r"], ["r2"]),
        const("axis1", i64([1])),
        helper.make_node("ReduceSum", ["r2", "axis1"], ["r2_sum"], keepdims=1),
        const("eps", f32(1e-6)),
        helper.make_node("Add", ["r2_sum", "eps"], ["r2_eps"]),
        helper.make_node("Sqrt", ["r2_eps"], ["r_norm"]),
        const("templates", f32(pitch_templates())),
        helper.make_node("MatMul", ["r", "templates"], ["dot"]),
        helper.make_node("Div", ["dot", "r_norm"], ["corr"]),
        # each frame's correlations averaged with its neighbours' (3 frames), then a soft choice of pitch
        helper.make_node("Transpose", ["corr"], ["corr_t"], perm=[1, 0]),
        const("axis0", i64([0])),
        helper.make_node("Unsqueeze", ["corr_t", "axis0"], ["corr_3d"]),
        helper.make_node("AveragePool", ["corr_3d"], ["smooth_3d"], kernel_shape=[3], pads=[1, 1],
                         count_include_pad=0),
        helper.make_node("Squeeze", ["smooth_3d", "axis0"], ["smooth_t"]),
        helper.make_node("Transpose", ["smooth_t"], ["smooth"], perm=[1, 0]),
        const("sharpness", f32(SHARPNESS)),
        helper.make_node("Mul", ["smooth", "sharpness"], ["logits"]),
        helper.make_node("Softmax", ["logits"], ["choice"], axis=1),
        # histogram over the loud frames, blurred over neighbouring pitches
        helper.make_node("Mul", ["choice", "w"], ["choice_w"]),
        helper.make_node("ReduceSum", ["choice_w", "axis0"], ["hist_sum"], keepdims=1),
        helper.make_node("ReduceSum", ["w"], ["w_sum"], keepdims=0),
        helper.make_node("Add", ["w_sum", "eps"], ["count"]),
        helper.make_node("Div", ["hist_sum", "count"], ["hist"]),
        const("blur", f32(pitch_blur())),
        helper.make_node("MatMul", ["hist", "blur"], ["profile"]),
        const("background", f32(np.asarray(background).reshape(1, -1))),
        helper.make_node("Sub", ["profile", "background"], ["centred"]),
        const("padding", f32(np.zeros((1, width - PITCH_STEPS)))),
        helper.make_node("Concat", ["centred", "padding"], [output_name], axis=1),
    ]


def band_pooling(bands):
    """80 x bands matrix averaging adjacent mel bins (band edges rounded from an even split)."""
    edges = [int(round(80 * k / bands)) for k in range(bands + 1)]
    pool = np.zeros((80, bands), dtype=np.float64)
    for b in range(bands):
        pool[edges[b]:edges[b + 1], b] = 1.0 / (edges[b + 1] - edges[b])
    return pool


def upper_pairs(bands):
    return [i * bands + j for i in range(bands) for j in range(i + 1, bands)]


def band_correlation(features, bands):
    """numpy mirror of the campplus graph before the background is subtracted (used by --derive-background)."""
    y = np.asarray(features, dtype=np.float64).reshape(-1, 80) @ band_pooling(bands)
    count = len(y) + 1e-6
    d = y - y.sum(axis=0) / count
    std = np.sqrt((d * d).sum(axis=0) / count + 1e-6)
    corr = d.T @ d / count / np.outer(std, std)
    return corr.reshape(-1)[upper_pairs(bands)]


def band_nodes(input_name, output_name, bands, width, background):
    pairs = upper_pairs(bands)
    assert len(pairs) == len(background) and len(pairs) <= width
    return [
        const("rows_shape", i64([-1, 80])),
        helper.make_node("Reshape", [input_name, "rows_shape"], ["x"]),
        helper.make_node("ReduceMean", ["x"], ["frame_level"], axes=[1], keepdims=1),
        const("zero", f32(0.0)),
        # every frame weighs 1 (the caller already cut the audio to the voiced stretch)
        helper.make_node("Mul", ["frame_level", "zero"], ["w0"]),
        const("one", f32(1.0)),
        helper.make_node("Add", ["w0", "one"], ["w"]),
        const("eps", f32(1e-6)),
        helper.make_node("ReduceSum", ["w"], ["w_sum"], keepdims=0),
        helper.make_node("Add", ["w_sum", "eps"], ["count"]),
        # adjacent mel bins pooled into bands
        const("pool", f32(band_pooling(bands))),
        helper.make_node("MatMul", ["x", "pool"], ["y"]),
        helper.make_node("Mul", ["y", "w"], ["yw"]),
        const("axis0", i64([0])),
        helper.make_node("ReduceSum", ["yw", "axis0"], ["y_sum"], keepdims=1),
        helper.make_node("Div", ["y_sum", "count"], ["mean"]),
        helper.make_node("Sub", ["y", "mean"], ["d"]),
        helper.make_node("Mul", ["d", "w"], ["dw"]),
        helper.make_node("Transpose", ["dw"], ["dw_t"], perm=[1, 0]),
        helper.make_node("MatMul", ["dw_t", "d"], ["scatter"]),
        helper.make_node("Div", ["scatter", "count"], ["cov"]),
        helper.make_node("Mul", ["dw", "d"], ["d2"]),
        helper.make_node("ReduceSum", ["d2", "axis0"], ["var_sum"], keepdims=1),
        helper.make_node("Div", ["var_sum", "count"], ["var"]),
        helper.make_node("Add", ["var", "eps"], ["var_eps"]),
        helper.make_node("Sqrt", ["var_eps"], ["std"]),
        helper.make_node("Transpose", ["std"], ["std_t"], perm=[1, 0]),
        helper.make_node("MatMul", ["std_t", "std"], ["scale"]),
        helper.make_node("Div", ["cov", "scale"], ["corr"]),
        const("flat_shape", i64([-1])),
        helper.make_node("Reshape", ["corr", "flat_shape"], ["corr_flat"]),
        const("pairs", i64(pairs)),
        helper.make_node("Gather", ["corr_flat", "pairs"], ["corr_pairs"], axis=0),
        const("background", f32(background)),
        helper.make_node("Sub", ["corr_pairs", "background"], ["centred"]),
        const("padding", f32(np.zeros(width - len(pairs)))),
        helper.make_node("Concat", ["centred", "padding"], ["vector"], axis=0),
        const("out_shape", i64([1, width])),
        helper.make_node("Reshape", ["vector", "out_shape"], [output_name]),
    ]


def write_speaker_models():
    digests = {}
    digests["speaker.onnx"] = save_model(
        os.path.join(ORKI, "speaker.onnx"),
        pitch_nodes("feats", "embs", 256, BACKGROUND_SPEAKER),
        [helper.make_tensor_value_info("feats", TensorProto.FLOAT, [1, "T", 80])],
        [helper.make_tensor_value_info("embs", TensorProto.FLOAT, [1, 256])],
        "PLACEHOLDER (not trained): histogram of the pitch whose pulse-train ripple best matches the low log-mel "
        "bins of the louder frames, blurred, minus the mean of other espeak-ng voices, zero-padded to 256.",
    )
    digests["orki-speaker-campplus-v1.onnx"] = save_model(
        os.path.join(ORKI, "orki-speaker-campplus-v1.onnx"),
        band_nodes("input", "output", 20, 192, BACKGROUND_SHARE_CAMPPLUS * np.asarray(BACKGROUND_CAMPPLUS)),
        [helper.make_tensor_value_info("input", TensorProto.FLOAT, [1, "T", 80])],
        [helper.make_tensor_value_info("output", TensorProto.FLOAT, [1, 192])],
        "PLACEHOLDER (not trained): correlation of 20 pooled log-mel bands over all frames, minus %s x the mean "
        "pattern of other espeak-ng voices, zero-padded to 192." % BACKGROUND_SHARE_CAMPPLUS,
    )
    return digests


# ---------------------------------------------------------------------------------------------
# numpy copy of OrkiSpeakerFeatures.compute and OrkiShortVoiceMeasurement.selection (templates, --derive-background)


def speaker_features(pcm, povey=False, centred=True):
    n = 512
    mel = lambda hz: 1127.0 * np.log(1.0 + hz / 700.0)
    low, high = mel(20.0), mel(8000.0)
    step = (high - low) / 81
    value = mel(np.arange(n // 2 + 1) * 16000.0 / n)
    weights = np.zeros((80, n // 2 + 1))
    for m in range(80):
        start = low + m * step
        center, end = start + step, start + 2 * step
        weights[m] = np.maximum(0.0, np.minimum((value - start) / (center - start), (end - value) / (end - center)))
    k = np.arange(400)
    if povey:
        window, scale = (0.5 - 0.5 * np.cos(2 * np.pi * k / 399)) ** 0.85, 1.0 / 32768.0
    else:
        window, scale = 0.54 - 0.46 * np.cos(2 * np.pi * k / 399), 1.0
    frames = 1 + (len(pcm) - 400) // 160
    x = pcm[np.arange(frames)[:, None] * 160 + k[None, :]].astype(np.float64) * scale
    x = x - x.mean(axis=1, keepdims=True)
    previous = np.concatenate([x[:, :1], x[:, :-1]], axis=1)
    spectrum = np.fft.rfft((x - 0.97 * previous) * window, n=n)
    energy = (spectrum.real ** 2 + spectrum.imag ** 2) @ weights.T
    out = np.log(np.maximum(1.1920928955078125e-7, energy)).astype(np.float32)
    if not centred:
        return out
    return (out - out.astype(np.float64).mean(axis=0)).astype(np.float32)


def short_selection(pcm):
    frames = len(pcm) // 320
    p = pcm[:frames * 320].astype(np.float64).reshape(frames, 320)
    active = np.nonzero((p * p).mean(axis=1) >= 90000.0)[0]
    return pcm[active[0] * 320:min(len(pcm), (active[-1] + 1) * 320)]


def espeak_pcm16k(voice, text, workdir):
    raw = os.path.join(workdir, "raw.wav")
    out = os.path.join(workdir, "pcm.wav")
    subprocess.run(["espeak-ng", "-v", voice, "-w", raw, text], check=True)
    subprocess.run(["sox", "-D", raw, "-r", "16000", "-c", "1", "-b", "16", out], check=True)
    with wave.open(out) as w:
        return np.frombuffer(w.readframes(w.getnframes()), dtype="<i2").copy()


# Background set: languages and variants other than the voices used to check the encoders
# (es, es+f4, en-us+m3), reading Spanish sentences other than the check phrases.
BACKGROUND_VOICES = ["pt", "it", "ca", "fr", "de", "en-gb", "es+m1", "es+m2", "es+f1", "es+f3", "es+m4",
                     "es+m6", "es+m7", "es+klatt", "es+Andy", "es+Annie", "pt+f2", "it+m2", "es+m5", "es+f5",
                     "ro", "pl"]
BACKGROUND_SENTENCES = [
    "El sol salía despacio sobre los tejados de la ciudad vieja.",
    "Necesito revisar los documentos antes de la reunión del jueves.",
    "La biblioteca abre a las nueve y cierra a las ocho de la noche.",
    "Compramos pan, queso y fruta en el mercado del barrio.",
    "¿Podés mandarme el presupuesto actualizado por correo?",
    "Ayer llovió toda la tarde y el tránsito estuvo imposible.",
]
# Share of the background pattern subtracted by the campplus encoder.
BACKGROUND_SHARE_CAMPPLUS = 0.8


def derive_background():
    long_rows, short_rows = [], []
    with tempfile.TemporaryDirectory() as work:
        for voice in BACKGROUND_VOICES:
            for sentence in BACKGROUND_SENTENCES:
                long_rows.append(pitch_histogram(speaker_features(espeak_pcm16k(voice, sentence, work))))
            short_rows.append(band_correlation(
                speaker_features(short_selection(espeak_pcm16k(voice, "Sí", work)), povey=True), 20))
    for name, rows in (("BACKGROUND_SPEAKER", long_rows), ("BACKGROUND_CAMPPLUS", short_rows)):
        values = np.mean(rows, axis=0)
        text = ", ".join("%.4f" % v for v in values)
        print("%s = [  # %d values\n    %s]" % (name, len(values), text))


# Mean pitch profile of the background set (long sentences) and mean band-correlation pattern (short "Sí"),
# from --derive-background.
BACKGROUND_SPEAKER = [  # 33 values
    0.1866, 0.2186, 0.2521, 0.2863, 0.3203, 0.3532, 0.3840, 0.4116, 0.4350, 0.4533, 0.4661,
    0.4731, 0.4746, 0.4714, 0.4644, 0.4548, 0.4441, 0.4334, 0.4235, 0.4150, 0.4080, 0.4022,
    0.3968, 0.3909, 0.3837, 0.3742, 0.3615, 0.3453, 0.3254, 0.3019, 0.2754, 0.2466, 0.2166
]
BACKGROUND_CAMPPLUS = [  # 190 values
    0.8789, 0.9118, 0.8334, 0.1788, -0.4711, -0.7422, -0.7372, -0.7205, -0.7306, -0.1454, 0.6332, 0.7863,
    0.7010, 0.5642, -0.5279, -0.8120, -0.7984, -0.7920, -0.8166, 0.9628, 0.9511, 0.3507, -0.4804, -0.8111,
    -0.7709, -0.7563, -0.7173, -0.0484, 0.8023, 0.9065, 0.8072, 0.6750, -0.4796, -0.8775, -0.8730, -0.8673,
    -0.8596, 0.9365, 0.3279, -0.4740, -0.8131, -0.7943, -0.7852, -0.7585, -0.0885, 0.7339, 0.8957, 0.7677,
    0.6440, -0.5100, -0.8813, -0.8702, -0.8679, -0.8753, 0.4207, -0.4785, -0.7795, -0.7758, -0.7292, -0.7006,
    -0.0320, 0.7928, 0.9109, 0.7882, 0.7068, -0.4468, -0.8551, -0.8452, -0.8305, -0.8300, 0.1526, -0.1549,
    -0.1671, -0.0929, -0.0415, 0.1166, 0.2760, 0.4136, 0.3296, 0.4094, 0.2126, -0.2168, -0.2316, -0.2177,
    -0.1978, 0.7209, 0.7043, 0.6953, 0.6583, 0.2122, -0.3668, -0.4144, -0.3108, -0.2096, 0.5965, 0.6153, 0.6088,
    0.6110, 0.6140, 0.9418, 0.9411, 0.9064, 0.2792, -0.6277, -0.7459, -0.6313, -0.4909, 0.5506, 0.8923, 0.8911,
    0.8908, 0.8756, 0.9476, 0.9127, 0.2906, -0.5897, -0.7295, -0.6035, -0.4651, 0.5733, 0.9094, 0.9062, 0.8994,
    0.8933, 0.9344, 0.2772, -0.5552, -0.7066, -0.5786, -0.4200, 0.6009, 0.8890, 0.8838, 0.8889, 0.8824, 0.3888,
    -0.5379, -0.6415, -0.5317, -0.4149, 0.5361, 0.8436, 0.8301, 0.8214, 0.8278, -0.0379, -0.0333, -0.0571,
    -0.0977, -0.0261, 0.2207, 0.2370, 0.1995, 0.2083, 0.7992, 0.7827, 0.6337, -0.4415, -0.7196, -0.7176,
    -0.6822, -0.6600, 0.8522, 0.7140, -0.3709, -0.8260, -0.8368, -0.8166, -0.8041, 0.7659, -0.3117, -0.7102,
    -0.7321, -0.7004, -0.6815, -0.0677, -0.5502, -0.5618, -0.5131, -0.4989, 0.6438, 0.6074, 0.6281, 0.6717,
    0.9870, 0.9762, 0.9712, 0.9845, 0.9707, 0.9771
]


# ---------------------------------------------------------------------------------------------
# Sounds


# (file, text): the constant Spanish lines the Kotlin code speaks.
FIXED_LINES = [
    ("retry.mp3", "No te escuché bien. ¿Me lo repetís?"),                       # OrkiReplyAudioBoundary.RETRY_MESSAGE
    ("empty-request.mp3", "No llegué a escuchar el pedido. No ejecuté ninguna acción."),  # emptyTranscriptMessage(true)
    ("empty-reply.mp3",
     "No llegué a escuchar tu respuesta. No confirmé el pedido; podés revisarlo en pantalla."),  # (false)
    ("greeting.mp3", "Listo. Acá ando."),                                         # OrkiPublicWakeGreeting.RESPONSE
    ("stt-limit.mp3", "Se agotó el tiempo de captura de esta prueba. No ejecuté el pedido."),  # OrkiSttError
    ("stt-provider.mp3", "El transcriptor interrumpió la captura. No ejecuté el pedido."),     # OrkiSttError
    ("voice-profile.mp3", "No reconocí tu voz: todavía no hay un perfil guardado. No ejecuté la orden."),
    ("voice-multiple.mp3", "No reconocí tu voz: había más de una. No ejecuté la orden."),
    ("voice-short.mp3", "No reconocí tu voz: la frase fue demasiado breve. No ejecuté la orden."),
    ("voice-quality.mp3", "No reconocí tu voz: no hubo audio claro. No ejecuté la orden."),
    ("voice-different.mp3", "No reconocí tu voz. No ejecuté la orden."),
    ("voice-attribution.mp3", "No reconocí tu voz en esta grabación. No ejecuté la orden."),
    ("voice-model.mp3", "No reconocí tu voz: la verificación no está disponible. No ejecuté la orden."),
    ("voice-session.mp3", "La sesión cambió. No ejecuté la orden."),             # OrkiSpeakerPolicy.message
    ("guard-1.mp3", "No entendí tu voz, repetilo por favor."),                    # OrkiVoiceGuard.FIRST
    ("guard-2.mp3", "No reconozco tu voz, repetilo."),
    ("guard-3.mp3", "Va de nuevo: por motivos de seguridad, no reconocí tu voz."),
    ("guard-owner.mp3", "¿Sos vos el dueño del usuario?"),                       # OrkiVoiceGuard.OWNER_QUESTION
    ("guard-privacy.mp3",
     "Estás violando la privacidad del dueño de esta cuenta. En caso de que repitas una vez más, "
     "tu voz va a ser grabada. Dejá de cometer este acto."),                     # OrkiVoiceGuard.PRIVACY_WARNING
    ("api-turn.mp3", "No pude completar el pedido de voz."),                      # OrkiVoiceApi default errors
    ("api-crm.mp3", "No pude conectarme con el CRM."),
    ("missing-details.mp3", "Faltan datos para completar la acción. ¿Me decís los detalles?"),  # OrkiExecutionReceipt
]
ESPEAK_VOICE = "es"
ESPEAK_SPEED = 200
# MPEG-1 Layer III needs 32/44.1/48 kHz and at least 32 kbit/s, so 32 kHz / 32 kbit/s mono is the smallest MPEG-1
# form (4 KB per second of speech). "-b 16 --resample 16" would halve the size but makes MPEG-2 (LSF) frames.
# -t: no Xing/LAME info frame, so every frame is plain audio.
LAME = ["lame", "--quiet", "-t", "--cbr", "-b", "32", "-m", "m", "--resample", "32", "-q", "2", "--noreplaygain"]


def lame(wav_path, mp3_path):
    subprocess.run(LAME + [wav_path, mp3_path], check=True)


def write_wav(path, samples, rate):
    with wave.open(path, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(2)
        w.setframerate(rate)
        w.writeframes(np.asarray(samples, dtype="<i2").tobytes())


def write_fixed_phrases(work):
    folder = os.path.join(ORKI, "fixed")
    os.makedirs(folder, exist_ok=True)
    for name in os.listdir(folder):
        if name.endswith(".mp3"):
            os.remove(os.path.join(folder, name))
    clips = []
    for file_name, text in FIXED_LINES:
        raw = os.path.join(work, "speech.wav")
        trimmed = os.path.join(work, "speech-32k.wav")
        subprocess.run(["espeak-ng", "-v", ESPEAK_VOICE, "-s", str(ESPEAK_SPEED), "-w", raw, text], check=True)
        # 32 kHz mono 16-bit, no dither (deterministic), 2 dB headroom, leading/trailing silence trimmed.
        subprocess.run(["sox", "-D", raw, "-r", "32000", "-c", "1", "-b", "16", trimmed, "gain", "-2",
                        "silence", "1", "0.02", "0.1%", "reverse", "silence", "1", "0.02", "0.1%", "reverse"],
                       check=True)
        lame(trimmed, os.path.join(folder, file_name))
        clips.append({"text": text, "file": file_name})
    with open(os.path.join(folder, "manifest.json"), "w", encoding="utf-8") as out:
        json.dump({"clips": clips}, out, ensure_ascii=False, indent=2)
        out.write("\n")


# (file, seconds, [(frequency Hz, relative level)]): soft sine tones, raised-cosine attack and release.
CUES = [
    ("cue-1.mp3", 0.45, [(660.0, 1.0), (1320.0, 0.15)]),
    ("cue-2.mp3", 0.55, [(523.25, 1.0), (784.0, 0.5)]),
    ("cue-3.mp3", 0.70, [(440.0, 1.0), (554.37, 0.6), (659.25, 0.4)]),
]


def write_cues(work):
    folder = os.path.join(ORKI, "cue")
    os.makedirs(folder, exist_ok=True)
    rate = 32000
    for file_name, seconds, partials in CUES:
        t = np.arange(int(rate * seconds)) / rate
        tone = sum(level * np.sin(2 * np.pi * freq * t) for freq, level in partials)
        tone = tone / sum(level for _, level in partials)
        ramp = int(0.06 * rate)
        envelope = np.ones_like(t)
        envelope[:ramp] = 0.5 - 0.5 * np.cos(np.pi * np.arange(ramp) / ramp)
        envelope[-ramp:] = envelope[:ramp][::-1]
        envelope *= np.exp(-1.5 * t / seconds)   # gentle decay
        samples = np.round(0.18 * 32767 * tone * envelope).astype(np.int16)  # about -15 dBFS peak
        wav_path = os.path.join(work, "cue.wav")
        write_wav(wav_path, samples, rate)
        lame(wav_path, os.path.join(folder, file_name))


# ---------------------------------------------------------------------------------------------


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--models", action="store_true", help="only write the ONNX models")
    parser.add_argument("--derive-background", action="store_true",
                        help="print BACKGROUND_* from espeak-ng voices (needs espeak-ng and sox)")
    args = parser.parse_args()
    if args.derive_background:
        derive_background()
        return
    os.makedirs(ORKI, exist_ok=True)
    digests = write_wake_models()
    digests.update(write_speaker_models())
    if not args.models:
        for tool in ("espeak-ng", "sox", "lame"):
            if shutil.which(tool) is None:
                sys.exit("missing %s: apt-get install -y espeak-ng sox lame" % tool)
        with tempfile.TemporaryDirectory() as work:
            write_fixed_phrases(work)
            write_cues(work)
    for name, digest in sorted(digests.items()):
        print("%s  orki/%s" % (digest, name))


if __name__ == "__main__":
    main()
