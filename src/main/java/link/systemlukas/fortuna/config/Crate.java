package link.systemlukas.fortuna.config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import link.systemlukas.fortuna.logic.PityRule;

/**
 * One crate kind. Carries its own key item, rewards, animation and pity rule. Immutable.
 */
public record Crate(
        String id,
        String name,
        AnimationType animation,
        String blockMaterial,
        KeySpec key,
        List<String> hologram,
        List<ModelPart> model,
        PityRule pity,
        String pityRarity,
        List<Reward> rewards,
        Look look) {

    /**
     * The lists are copied so the record stays immutable. List.copyOf throws on a null list or a
     * null element, and a null look becomes DEFAULT.
     */
    public Crate {
        hologram = List.copyOf(hologram);
        model = List.copyOf(model);
        rewards = List.copyOf(rewards);
        look = look == null ? Look.DEFAULT : look;
    }

    public enum AnimationType { ROULETTE, WHEEL, INSTANT }

    /**
     * Hologram card and opening-screen styling. Null fields leave the stock look untouched.
     */
    public record Look(
            String tagline,
            Integer hologramBackground,
            String pointerTop,
            String pointerBottom,
            String accent,
            /** Sound played when the crate opens; null is the stock open sound. */
            String openSound,
            /** Pitch of that sound. */
            float openPitch,
            /** Reveal the received item above the block. */
            boolean revealItem,
            /** Particles trickling off the block between openings. */
            List<Ambient> ambient) {

        /**
         * The stock look has no overrides, pitch 1.0, item reveal on and no ambient particles.
         */
        public static final Look DEFAULT = new Look(null, null, null, null, null, null, 1.0F, true, List.of());

        /**
         * The ambient list is copied for the same reason and must not be null.
         */
        public Look { ambient = List.copyOf(ambient); }
    }

    /** Particles a crate leaks while untouched. */
    public record Ambient(
            /** Bukkit particle key, e.g. CRIT or PORTAL. */
            String particle,
            int count,
            /** Horizontal spawn spread in blocks. */
            double spread,
            /** Rise height in blocks. */
            double height,
            /** Emit every N server ticks. */
            int every) {}

    /** The custom physical key for this crate — its own material, name and lore. */
    public record KeySpec(String material, String name, List<String> lore, boolean glow, Integer customModelData) {}

    /** One display entity (an ITEM or BLOCK display) assembled above the crate. */
    public record ModelPart(boolean block, String material, double x, double y, double z,
                            float scale, boolean spin, float speed, float bob) {}

    /**
     * This is the plain sum of the weights. Rewards with weights 3, 1 and 1 give 5, and an empty
     * list gives 0.
     */
    public double totalWeight() {
        double sum = 0;
        for (Reward r : rewards) sum += r.weight();
        return sum;
    }

    /**
     * Returns the first reward with that id, or null if there is none.
     */
    public Reward reward(String id) {
        return rewards.stream().filter(r -> r.id().equals(id)).findFirst().orElse(null);
    }

    /**
     * This goes through the canonical constructor, so the new list is copied again.
     */
    public Crate withRewards(List<Reward> newRewards) {
        return new Crate(id, name, animation, blockMaterial, key, hologram, model, pity, pityRarity, newRewards, look);
    }

    /** Returns a copy with one reward transformed by {@code change}; unknown ids leave it untouched. */
    public Crate mapReward(String rewardId, UnaryOperator<Reward> change) {
        List<Reward> updated = new ArrayList<>();
        // Every reward with a matching id is changed, and the order is kept.
        for (Reward r : rewards) updated.add(r.id().equals(rewardId) ? change.apply(r) : r);
        return withRewards(updated);
    }

    /**
     * The new reward is appended with no check for an existing id.
     */
    public Crate withReward(Reward reward) {
        List<Reward> updated = new ArrayList<>(rewards);
        updated.add(reward);
        return withRewards(updated);
    }

    public Crate withoutReward(String rewardId) {
        // Drops every reward with this id, not just the first.
        return withRewards(rewards.stream().filter(r -> !r.id().equals(rewardId)).toList());
    }

    public Crate withPity(PityRule rule, String rarity) {
        return new Crate(id, name, animation, blockMaterial, key, hologram, model, rule, rarity, rewards, look);
    }

    public Crate withAnimation(AnimationType type) {
        return new Crate(id, name, type, blockMaterial, key, hologram, model, pity, pityRarity, rewards, look);
    }
}
