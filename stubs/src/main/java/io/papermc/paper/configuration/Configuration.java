// Stand-in for the Paper server class of this name: only a marker that the plug-in's Paper check can find.
package io.papermc.paper.configuration;

public final class Configuration {

    private Configuration() {
    }
}
