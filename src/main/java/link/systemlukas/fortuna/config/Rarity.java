package link.systemlukas.fortuna.config;

/**
 * A rarity tier from config.yml. Rewards refer to it by id; the rank orders tiers, higher meaning
 * rarer (pity and sorting compare ranks, never ids).
 *
 * @param id            lower-case id, the key in {@link Settings#rarities()}
 * @param rank          sort and pity order; higher is rarer
 * @param name          display name, may contain MiniMessage tags
 * @param color         {@code #rrggbb}, lower case
 * @param sound         sound key played on a win, or {@code "none"}
 * @param pitch         pitch of that sound
 * @param particle      particle name for the win burst; blank for none
 * @param particleCount number of burst particles, never negative
 * @param broadcast     whether wins of this rarity are announced to the server
 * @param title         whether the winner gets a title
 * @param pane          material name of the glass pane shown for this rarity in menus
 */
public record Rarity(String id, int rank, String name, String color, String sound, float pitch,
                     String particle, int particleCount, boolean broadcast, boolean title, String pane) {

    /** Wraps MiniMessage text in this rarity's colour, e.g. {@code <color:#aabbcc>text</color>}. */
    public String tag(String text) {
        return "<color:" + color + ">" + text + "</color>";
    }
}
