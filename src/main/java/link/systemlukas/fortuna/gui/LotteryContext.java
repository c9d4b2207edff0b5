package link.systemlukas.fortuna.gui;

import java.util.function.Supplier;

import link.systemlukas.fortuna.Runtime;
import link.systemlukas.fortuna.crate.PlayerCache;
import link.systemlukas.fortuna.lottery.LotteryService;
import link.systemlukas.fortuna.storage.PlayerStore;
import link.systemlukas.fortuna.util.Sched;

/** Dependencies the lottery GUI needs. */
public record LotteryContext(Supplier<Runtime> runtime, LotteryService service, PlayerCache cache,
        PlayerStore players, Sched sched) {}
