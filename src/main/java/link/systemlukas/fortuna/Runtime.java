package link.systemlukas.fortuna;

import link.systemlukas.fortuna.config.Settings;
import link.systemlukas.fortuna.crate.RewardText;
import link.systemlukas.fortuna.util.Messages;

/**
 * Immutable snapshot of every reloadable configuration value, swapped as a whole
 * on reload. {@link FortunaPlugin} holds it in a {@code volatile} field.
 */
public record Runtime(Settings settings, Messages messages, RewardText text) {}
