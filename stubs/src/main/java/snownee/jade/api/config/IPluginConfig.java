// Stand-in for Jade's IPluginConfig (not the real mod): the plugin options (the mod reads none).
package snownee.jade.api.config;

public interface IPluginConfig {
}
