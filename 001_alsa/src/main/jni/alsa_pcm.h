/* Capture setup and logging shared by the alsa-jni libraries of both parts. */
#include <alsa/asoundlib.h>
#include <stdio.h>

static int jni_log = 1;
#define LOG(...) do { if (jni_log) { fprintf(stderr, "alsa-jni: " __VA_ARGS__); fputc('\n', stderr); } } while (0)

/* Opens hw:card,device for interleaved capture; format 0 is S16_LE, 1 is S32_LE. NULL on failure. */
static snd_pcm_t *open_capture(int card, int device, int channels, int rate, int periodSize,
                               int periodCount, int format)
{
    char name[32];
    snd_pcm_t *pcm;
    snd_pcm_hw_params_t *hw;
    snd_pcm_uframes_t size = periodSize;
    unsigned int r = rate, count = periodCount;
    int err;

    snprintf(name, sizeof name, "hw:%d,%d", card, device);
    if ((err = snd_pcm_open(&pcm, name, SND_PCM_STREAM_CAPTURE, 0)) < 0) {
        LOG("open %s: %s", name, snd_strerror(err));
        return NULL;
    }
    snd_pcm_hw_params_alloca(&hw);
    if ((err = snd_pcm_hw_params_any(pcm, hw)) < 0
            || (err = snd_pcm_hw_params_set_access(pcm, hw, SND_PCM_ACCESS_RW_INTERLEAVED)) < 0
            || (err = snd_pcm_hw_params_set_format(pcm, hw,
                    format ? SND_PCM_FORMAT_S32_LE : SND_PCM_FORMAT_S16_LE)) < 0
            || (err = snd_pcm_hw_params_set_channels(pcm, hw, channels)) < 0
            || (err = snd_pcm_hw_params_set_rate_near(pcm, hw, &r, NULL)) < 0
            || (err = snd_pcm_hw_params_set_period_size_near(pcm, hw, &size, NULL)) < 0
            || (err = snd_pcm_hw_params_set_periods_near(pcm, hw, &count, NULL)) < 0
            || (err = snd_pcm_hw_params(pcm, hw)) < 0) {
        LOG("set up %s: %s", name, snd_strerror(err));
        snd_pcm_close(pcm);
        return NULL;
    }
    LOG("opened %s: %d channels, %u Hz, %u periods of %lu frames", name, channels, r, count, size);
    return pcm;
}
