/*
 * Section kinds identified only by name and ordinal, from DssRWSectionTypeReserved at 0 to
 * DssRWSectionLastOne at 19. Inserting or reordering a constant shifts every ordinal after it.
 */
package app.core;

public enum SectionType {
  DssRWSectionTypeReserved,
  DssRWSectionContent,
  DssRWSectionReportHeader,
  DssRWSectionReportFooter,
  DssRWSectionPageHeader,
  DssRWSectionPageFooter,
  DssRWSectionGroupBySection,
  DssRWSectionGroupByHeader,
  DssRWSectionGroupByFooter,
  DssRWSectionBody,
  DssRWSectionBodyHeader,
  DssRWSectionDetails,
  DssRWSectionBodyFooter,
  DssRWSectionSubSection,
  DssRWSectionGeneric,
  DssRWSectionControlGroupBySection,
  DssRWSectionContainer,
  DssRWSectionPanel,
  DssRWSectionUnitCondition,
  DssRWSectionLastOne
}
