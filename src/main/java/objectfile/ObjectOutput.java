package objectfile;

import java.util.SortedMap;
import java.util.SortedSet;

/** What an object store gives. */
public interface ObjectOutput {

    /** Returns null while no absolute data is held. */
    AbsoluteSegment getAbsoluteSegment();

    /** Key is segment name. */
    SortedMap<String, RelocatableSegment> getRelocatableSegments();

    SortedSet<Fixup> getFixups();

    /** Returns null when there is no start address. */
    Start getStart();
}
