// Stand-in for the host's net.minecraft.client.model.PlayerModel.
package net.minecraft.client.model;

public class PlayerModel<T> {
}
