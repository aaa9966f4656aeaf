/*
 * Names each kind of manipulation; subclasses pass one to the base constructor, and getType
 * returns it. The trailing comments give each constant's ordinal, which shifts for every later
 * constant if one is inserted or moved.
 */
package app.task2;

// ===========================================================
/**
 * the information (keys + commands) applied to update document views, this enum containing a generate action
 *
 */
public enum ManipulationType {

	ManipulationDummyType,                  // 0
	ManipulationSelectorSelection,          // 1
	ManipulationDocumentViewChange,         // 2
	ManipulationTransactionAction,          // 3
	ManipulationTransactionDataChange,      // 4
	ManipulationTransactionMarkRow,         // 5
	ManipulationGraphSelection,             // 6
	ManipulationGridSort,                   // 7
	ManipulationGridSelection,              // 8
	ManipulationMultiDocSelection,          // 9
	ManipulationVizSort,                    // 10
	ManipulationSwitchPanel,                // 11
	ManipulationGroupBySelection,           // 12
	ManipulationSwitchLayout,               // 13
	ManipulationDrillDown,                  // 14
}
