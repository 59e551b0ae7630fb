// Stand-in for the vivo union SDK's missed-order callback (a billing service that can't be had
// here). Not part of the built jar.
package com.vivo.unionsdk.open;

import java.util.List;

public interface MissOrderEventHandler {
    void process(List orderResultInfos);
}
