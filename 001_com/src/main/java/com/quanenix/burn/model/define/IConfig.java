package com.quanenix.burn.model.define;

/**
 * Marks a set of settings a burn reads (board, local PC).
 */
public interface IConfig {
}
