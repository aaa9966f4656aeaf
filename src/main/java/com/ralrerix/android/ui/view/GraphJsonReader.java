/*
 * Turns a JSON graph description read from one InputStream into the controller's render state.
 * That state holds the graph type and size, the styles from "FormatList", one layer of drawing
 * instructions per "UnitList" entry, the pending selection shapes from the body's "Areas", and a
 * message string from "data". parse runs the full walk through parseGraph, which holds the render
 * state's drawLock while the unit and format readers fill the layers and styles. parseHeader and
 * buildShapes read only the top-level header through readHeader, which keeps string settings in
 * fields and areas as GraphSettings; buildShapes then turns those areas into Shape objects with a
 * selected flag. Each entry point wraps m_in in a new UTF-8 JsonReader, and parseHeader and
 * buildShapes close that reader, which closes m_in as well.
 */
package com.ralrerix.android.ui.view;

import android.graphics.Color;
import android.graphics.PointF;
import android.util.JsonReader;

import com.ralrerix.android.ui.controller.GraphViewerController;

import app.data.TaggedLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Parsing progress is kept in fields instead of being passed between methods. The unit index,
 * instruction count and first animated unit link readUnits, readUnit and readInstructions, so
 * those methods depend on the order readUnits calls them in. The counters are reset only at the
 * start of parseGraph and readUnits, and m_animStartUnit only by the constructor.
 */
public class GraphJsonReader {
	
	/**
	 * Number of instructions between size reports in readInstructions. With 150, a unit of 320
	 * instructions reports 150, then 300, and finally 320.
	 */
	public final int batchSize = 150;

	/**
	 * Source stream for every entry point. parse, parseHeader and buildShapes each wrap it in a
	 * new UTF-8 reader, and closing that reader in parseHeader or buildShapes closes this stream
	 * too.
	 */
	public InputStream m_in;
	
	/**
	 * Owner of the render state that parseGraph fills; it also receives the graph-size reports and
	 * the pending selection shapes.
	 */
	protected GraphViewerController m_controller;
	/**
	 * Areas from the header's "Areas" array. It stays null until readHeader meets that member, and
	 * buildShapes puts back the value it had before that call.
	 */
	protected ArrayList<GraphSettings> m_areas;
	/**
	 * Shapes built by buildShapes, each with its selected flag set. Null until buildShapes has
	 * run, and replaced by a new list on each later call.
	 */
	protected ArrayList<Shape> m_shapes;
	/**
	 * Shapes built by readAreas from the body's "Areas" array. parseGraph passes the same list to
	 * the controller as pending selections.
	 */
	protected ArrayList<Shape> m_parsedShapes;
	/**
	 * Index of the first unit whose "IsAnimated" value is non-zero, or -1 while none has been
	 * seen. Once set, it stops size reports for that unit and for every later one.
	 */
	protected int m_animStartUnit;
	
	/**
	 * Becomes true once the header holds a "tks" or a "tty" member, even though "tty" keeps no
	 * value.
	 */
	protected boolean m_hasTks;
	protected String m_tks;
	protected String m_infowindowTarget;
	protected String m_ck;
	protected String m_ckey;
	protected boolean m_showAll;
	
	/**
	 * Instructions read so far in the current unit. readUnits sets it to 0 before each unit, and
	 * readInstructions compares it with batchSize to decide when to report.
	 */
	protected int m_instructionCount;
	/**
	 * Index of the unit being read, which is also its position in the render state's layers list.
	 * parseGraph starts it at -1, and readUnits increments it before each unit, so the first unit
	 * is 0.
	 */
	protected int m_unitIndex;
	
	/**
	 * Only stores the stream and controller; nothing is read until parse, parseHeader or
	 * buildShapes is called. m_showAll starts true, so a header without "cshowall" leaves it true.
	 */
	public GraphJsonReader( InputStream input, GraphViewerController controller ) {
		m_in = input;
		m_controller = controller;
		
		m_areas = null;
		m_shapes = null;
		m_parsedShapes = null;
		m_animStartUnit = -1;
		m_hasTks = false;
		m_tks = null;
		m_infowindowTarget = null;
		m_ckey = null;
		m_ck = null;
		m_showAll = true;
	}
	
	// Getters ------------------------------------------------------------------
	public ArrayList<Shape> getShapes() {
		// Null until buildShapes has built the list; the field itself is returned, not a copy.
		return m_shapes;
	}
	
	public ArrayList<GraphSettings> getAreas() {
		// Returns the current field, so after buildShapes it shows the areas from before that
		// call, not the ones read during it.
		return m_areas;
	}
	
	public boolean hasTks() {
		return m_hasTks;
	}
	
	// Parsing ------------------------------------------------------------------
	public void readFormats( JsonReader reader ) throws IOException {
		// Replaces any earlier style list, so styles from a previous parse are dropped. readFormat
		// then appends one style per array element, in order, so each style's position equals its
		// index in "FormatList".
		m_controller.getRenderState().styles = new ArrayList<GraphStyle>();
		
		reader.beginArray();
		while ( reader.hasNext() ) {
			readFormat( reader );
		}
		reader.endArray();
	}
	
	/**
	 * Reads one format object and appends it to the render state's styles. The first member is
	 * expected to be "FormatType", and its value is stored in formatType and decides which fields
	 * follow. If the first member has any other name, its value is skipped and formatType keeps
	 * its default. Type 1 reads line fields, 2 reads fill fields and 3 reads text fields.
	 */
	public void readFormat( JsonReader reader ) throws IOException {
		// Fields that the input doesn't name keep the values a new GraphStyle starts with.
		GraphStyle style = new GraphStyle();

		reader.beginObject();
		
		// An empty format object makes nextName throw, since the object has to hold at least this
		// one member.
		if ( reader.nextName().equals( "FormatType" ) ) {
			style.formatType = reader.nextInt();
		} else {
			reader.skipValue();
		}
		
		// For a type other than 1, 2 or 3 no case runs and the remaining members stay unread. The
		// endObject after the switch then throws IllegalStateException unless FormatType was the
		// only member.
		switch ( style.formatType ) {
		case 1: // Line
			while ( reader.hasNext() ) {
				String name = reader.nextName();
				if ( name.equals( "Style" ) ) {
					style.styleCode = reader.nextInt();
				} else if ( name.equals( "Alpha" ) ) {
					style.alpha = reader.nextInt();
				} else if ( name.equals( "Thickness" ) ) {
					style.thickness = reader.nextInt();
				} else if ( name.equals( "ThicknessPt" ) ) {
					style.thicknessPt = reader.nextInt();
				} else if ( name.equals( "Color" ) ) {
					reader.beginObject();
					// Components that are absent from the object stay 0. For example {R:255,G:128}
					// gives Color.rgb(255,128,0), which is 0xFFFF8000.
					int r = 0, g = 0, b = 0;
					while ( reader.hasNext() ) {
						String tmp = reader.nextName();
						if ( tmp.equals( "R" ) ) {
							r =reader.nextInt();
						} else if ( tmp.equals( "G" ) ) {
							g = reader.nextInt();
						} else if ( tmp.equals( "B" ) ) {
							b = reader.nextInt();
						} else {
							reader.skipValue();
						}
					}
					// Color.rgb gives an opaque colour, and the alpha is kept separately in
					// alpha.
					style.color = Color.rgb( r, g, b );
					reader.endObject();
				} else {
					reader.skipValue();
				}
			}
			break;
		// A fill object whose only member is FormatType makes the nextName below throw, because a
		// second member is read without checking hasNext.
		case 2: // Fill
			// Within a fill, the next member is expected to be "FillType". Its value is stored in
			// fillType and selects the fill layout: 0, 4, 14 or 101.
			if ( reader.nextName().equals( "FillType" ) ) {
				style.fillType = reader.nextInt();
			} else {
				reader.skipValue();
			}
			
			// Every fill layout reads "Alpha" and the same "Bevel" object into bevelType,
			// bevelDepth, lightAngle and intensity. They differ only in their colour members: 0
			// has SimpleColor, 4 has none, 14 has a Gradient object, and 101 has foreground and
			// background colours plus PatternId.
			switch ( style.fillType ) {
			case 0:
				while ( reader.hasNext() ) {
					String name = reader.nextName();
					if ( name.equals( "Alpha" ) ) {
						style.alpha = reader.nextInt();
					} else if ( name.equals( "SimpleColor" ) ) {
						reader.beginObject();
						int r = 0, g = 0, b = 0;
						while ( reader.hasNext() ) {
							String tmp = reader.nextName();
							if ( tmp.equals( "R" ) ) {
								r =reader.nextInt();
							} else if ( tmp.equals( "G" ) ) {
								g = reader.nextInt();
							} else if ( tmp.equals( "B" ) ) {
								b = reader.nextInt();
							} else {
								reader.skipValue();
							}
						}
						// As with the line colour, missing components default to 0 and the result
						// is opaque; transparency comes only from "Alpha".
						style.color = Color.rgb( r, g, b );
						reader.endObject();
					} else if ( name.equals( "Bevel" ) ) {
						reader.beginObject();
						while ( reader.hasNext() ) {
							String tmp = reader.nextName();
							if ( tmp.equals( "FillBevelType" ) ) {
								style.bevelType = reader.nextInt();
							} else if ( tmp.equals( "Depth" ) ) {
								style.bevelDepth = reader.nextInt();
							} else if ( tmp.equals( "LightAngle" ) ) {
								style.lightAngle = reader.nextInt();
							} else if ( tmp.equals( "Intensity" ) ) {
								style.intensity = reader.nextInt();
							} else {
								reader.skipValue();
							}
						}
						reader.endObject();
					} else {
						reader.skipValue();
					}
				}
				break;
			case 4:
				while ( reader.hasNext() ) {
					String name = reader.nextName();
					if ( name.equals( "Alpha" ) ) {
						style.alpha = reader.nextInt();
					} else if ( name.equals( "Bevel" ) ) {
						reader.beginObject();
						while ( reader.hasNext() ) {
							String tmp = reader.nextName();
							if ( tmp.equals( "FillBevelType" ) ) {
								style.bevelType = reader.nextInt();
							} else if ( tmp.equals( "Depth" ) ) {
								style.bevelDepth = reader.nextInt();
							} else if ( tmp.equals( "LightAngle" ) ) {
								style.lightAngle = reader.nextInt();
							} else if ( tmp.equals( "Intensity" ) ) {
								style.intensity = reader.nextInt();
							} else {
								reader.skipValue();
							}
						}
						reader.endObject();
					} else {
						reader.skipValue();
					}
				}
				break;
			case 14: // Gradient
				while ( reader.hasNext() ) {
					String name = reader.nextName();
					if ( name.equals( "Alpha" ) ) {
						style.alpha = reader.nextInt();
					} else if ( name.equals( "Gradient" ) ) {
						reader.beginObject();
						while ( reader.hasNext() ) {
							String tmp = reader.nextName();
							// The start and end colours are decoded in the same way as the other
							// colour objects, each into its own field. "EndAlpha" is read
							// separately into endAlpha.
							if ( tmp.equals( "StartGraphColor" ) ) {
								reader.beginObject();
								int r = 0, g = 0, b = 0;
								while ( reader.hasNext() ) {
									String t = reader.nextName();
									if ( t.equals( "R" ) ) {
										r = reader.nextInt();
									} else if ( t.equals( "G" ) ) {
										g = reader.nextInt();
									} else if ( t.equals( "B" ) ) {
										b = reader.nextInt();
									} else {
										reader.skipValue();
									}
								}
								style.gradientStartColor = Color.rgb(r, g, b);
								reader.endObject();
							} else if ( tmp.equals( "EndGraphColor" ) ) {
								reader.beginObject();
								int r = 0, g = 0, b = 0;
								while ( reader.hasNext() ) {
									String t = reader.nextName();
									if ( t.equals( "R" ) ) {
										r = reader.nextInt();
									} else if ( t.equals( "G" ) ) {
										g = reader.nextInt();
									} else if ( t.equals( "B" ) ) {
										b = reader.nextInt();
									} else {
										reader.skipValue();
									}
								}
								style.gradientEndColor = Color.rgb(r, g, b);
								reader.endObject();
							} else if ( tmp.equals( "Angle" ) ) {
								style.gradientAngle = reader.nextInt();
							} else if ( tmp.equals( "HorizontalOffset" ) ) {
								style.focusX = reader.nextInt();
							} else if ( tmp.equals( "VerticalOffset" ) ) {
								style.focusY = reader.nextInt();
							} else if ( tmp.equals( "GradientType" ) ) {
								style.gradientType = reader.nextInt();
							} else if ( tmp.equals( "EndAlpha" ) ) {
								style.endAlpha = reader.nextInt();
							} else {
								reader.skipValue();
							}
						}
						reader.endObject();
					} else if ( name.equals( "Bevel" ) ) {
						reader.beginObject();
						while ( reader.hasNext() ) {
							String tmp = reader.nextName();
							if ( tmp.equals( "FillBevelType" ) ) {
								style.bevelType = reader.nextInt();
							} else if ( tmp.equals( "Depth" ) ) {
								style.bevelDepth = reader.nextInt();
							} else if ( tmp.equals( "LightAngle" ) ) {
								style.lightAngle = reader.nextInt();
							} else if ( tmp.equals( "Intensity" ) ) {
								style.intensity = reader.nextInt();
							} else {
								reader.skipValue();
							}
						}
						reader.endObject();
					} else {
						reader.skipValue();
					}
				}
				break;
			case 101:
				while ( reader.hasNext() ) {
					String name = reader.nextName();
					if ( name.equals( "Alpha" ) ) {
						style.alpha = reader.nextInt();
					} else if ( name.equals( "ForegroundColor" ) ) {
						reader.beginObject();
						int r = 0, g = 0, b = 0;
						while ( reader.hasNext() ) {
							String tmp = reader.nextName();
							if ( tmp.equals( "R" ) ) {
								r =reader.nextInt();
							} else if ( tmp.equals( "G" ) ) {
								g = reader.nextInt();
							} else if ( tmp.equals( "B" ) ) {
								b = reader.nextInt();
							} else {
								reader.skipValue();
							}
						}
						// Foreground and background are decoded independently, so an absent one
						// keeps the value GraphStyle starts with.
						style.foregroundColor = Color.rgb( r, g, b );
						reader.endObject();
					} else if ( name.equals( "BackgroundColor" ) ) {
						reader.beginObject();
						int r = 0, g = 0, b = 0;
						while ( reader.hasNext() ) {
							String tmp = reader.nextName();
							if ( tmp.equals( "R" ) ) {
								r =reader.nextInt();
							} else if ( tmp.equals( "G" ) ) {
								g = reader.nextInt();
							} else if ( tmp.equals( "B" ) ) {
								b = reader.nextInt();
							} else {
								reader.skipValue();
							}
						}
						style.backgroundColor = Color.rgb( r, g, b );
						reader.endObject();
					} else if ( name.equals( "PatternId" ) ) {
						style.patternId = reader.nextInt();
					} else if ( name.equals( "Bevel" ) ) {
						reader.beginObject();
						while ( reader.hasNext() ) {
							String tmp = reader.nextName();
							if ( tmp.equals( "FillBevelType" ) ) {
								style.bevelType = reader.nextInt();
							} else if ( tmp.equals( "Depth" ) ) {
								style.bevelDepth = reader.nextInt();
							} else if ( tmp.equals( "LightAngle" ) ) {
								style.lightAngle = reader.nextInt();
							} else if ( tmp.equals( "Intensity" ) ) {
								style.intensity = reader.nextInt();
							} else {
								reader.skipValue();
							}
						}
						reader.endObject();
					} else {
						reader.skipValue();
					}
				}
				break;
			// For any other fill type, no members after "FillType" are consumed, so the final
			// endObject throws if any remain.
			default:
				break;
			}

			break;
		// Text colour goes into textColor instead of color, while "Style" and "Alpha" share
		// styleCode and alpha with the other format types.
		case 3: // Text
			while ( reader.hasNext() ) {
				String name = reader.nextName();
				if ( name.equals( "Alignment" ) ) {
					style.alignment = reader.nextInt();
				} else if ( name.equals( "Style" ) ) {
					style.styleCode = reader.nextInt();
				} else if ( name.equals( "Rotation" ) ) {
					style.rotation = reader.nextInt();
				} else if ( name.equals( "Box" ) ) {
					style.box = reader.nextInt();
				} else if ( name.equals( "Color" ) ) {
					reader.beginObject();
					int r = 0, g = 0, b = 0;
					while ( reader.hasNext() ) {
						String tmp = reader.nextName();
						if ( tmp.equals( "R" ) ) {
							r =reader.nextInt();
						} else if ( tmp.equals( "G" ) ) {
							g = reader.nextInt();
						} else if ( tmp.equals( "B" ) ) {
							b = reader.nextInt();
						} else {
							reader.skipValue();
						}
					}
					style.textColor = Color.rgb( r, g, b );
					reader.endObject();
				} else if ( name.equals( "Alpha" ) ) {
					style.alpha = reader.nextInt();
				} else if ( name.equals( "Name" ) ) {
					style.fontName = reader.nextString();
				} else if ( name.equals( "Size" ) ) {
					style.fontSize = reader.nextInt();
				} else {
					reader.skipValue();
				}
			}
			break;
		}
		// This succeeds only when the chosen case's loop has read every member of the object.
		reader.endObject();
		// The style is appended only after the whole object has parsed, so an exception part-way
		// through leaves it out of the list.
		m_controller.getRenderState().styles.add( style );
	}
	
	public void readUnit( JsonReader reader ) throws IOException {		
		// The layer is added before any member is read, so m_unitIndex, already advanced by
		// readUnits, points at it in the lookups below. This holds only when readUnits created the
		// list and parseGraph first set m_unitIndex to -1.
		ChartLayer layer = new ChartLayer();
		m_controller.getRenderState().layers.add( layer );

		reader.beginObject();

		while ( reader.hasNext() ) {
			String name = reader.nextName();
			// This flag affects instruction parsing only when it comes before "InstructionList" in
			// the object, because readInstructions copies it once on entry.
			if ( name.equals( "IsAnimated" ) ) {
				int value = reader.nextInt();
				m_controller.getRenderState().layers.get( m_unitIndex ).animated = ( value != 0 );
				// Only the first animated unit is recorded. For example, if units 0 and 1 are
				// static and units 2 and 4 are animated, m_animStartUnit becomes 2.
				if ( value != 0 && m_animStartUnit == -1 ) {
					m_animStartUnit = m_unitIndex;
				}
			} else if ( name.equals( "InstructionList" ) ) {
				// Each "InstructionList" gets a new list, so a second one in the same unit would
				// replace the instructions read from the first.
				m_controller.getRenderState().layers.get( m_unitIndex ).elements = new ArrayList<SelectionState>();
				readInstructions( reader );
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
	}
	
	public ArrayList<Shape> readAreas( JsonReader reader ) throws IOException {
		// Shapes are built directly from each area, without the selected flag that buildShapes
		// sets, and m_areas is left untouched.
		m_parsedShapes = new ArrayList<Shape>();
		
		reader.beginArray();

		while ( reader.hasNext() ) {
			GraphSettings area = readArea( reader );
			// Uses the same six GraphSettings fields in the same order as buildShapes. Point, Text
			// and Selectable are read by readArea but not passed on here.
			Shape shape = new Shape( area.values, area.shapeType, area.selection, area.step, area.offset, area.color );
			m_parsedShapes.add( shape );
		}
		reader.endArray();
		
		return m_parsedShapes;
	}
	
	public void readInstructions( JsonReader reader ) throws IOException {
		// Read once, so every instruction in this list is parsed with the animated value the layer
		// had when "InstructionList" was reached.
		boolean animated = m_controller.getRenderState().layers.get( m_unitIndex ).animated;
		
		reader.beginArray();

		while ( reader.hasNext() ) {
			// The instruction is stored before it is counted, so each reported count includes it.
			m_controller.getRenderState().layers.get( m_unitIndex ).elements.add( readInstruction( reader, animated ) );
			
			m_instructionCount++;
			// Reports go out only while the controller is closed and the unit comes before the
			// first animated unit. For an animated unit, m_animStartUnit equals m_unitIndex, so
			// the test fails. Each 150th instruction triggers a report of the running count.
			if ( m_controller.isClosed() && ( m_animStartUnit == -1 || m_unitIndex < m_animStartUnit ) ) {
				if ( m_instructionCount % batchSize == 0 ) {
					m_controller.setGraphSize( m_unitIndex, m_instructionCount );
				}
			}
		}
		
		reader.endArray();
		
		// Sends the final count when the loop's last report missed it. A unit of 320 ends with a
		// report of 320, a unit of exactly 300 was already reported inside the loop, and an empty
		// list reports nothing because 0 % 150 is 0.
		if ( m_controller.isClosed() && ( m_animStartUnit == -1 || m_unitIndex < m_animStartUnit ) ) {
			if ( m_instructionCount % batchSize != 0 ) {
				m_controller.setGraphSize( m_unitIndex, m_instructionCount );
			}
		}
	}
	
	public SelectionState readInstruction( JsonReader reader, boolean isAnimated ) throws IOException {
 		// Fields that the input doesn't name keep the values a new SelectionState starts with.
 		SelectionState instruction = new SelectionState();

		reader.beginObject();
		while ( reader.hasNext() ) {
			String name = reader.nextName();
			
			// Members before "Ins" are skipped by the outer else branch. The case for a known code
			// keeps reading this same object until it is exhausted, so the other members are read
			// only when they follow "Ins".
			if ( name.equals( "Ins" ) ) {
				int ins = reader.nextInt();
				instruction.code = ins;
				// For a code with no case here, the switch reads nothing more and the outer loop
				// skips every remaining member, so the instruction carries only its code. Where a
				// case has two forms, the plain form usually gives single numbers and the animated
				// form gives arrays, of which the first one or two values are kept and the rest
				// are read and dropped.
				switch ( ins ) {
				case 511:
					while ( reader.hasNext() ) {
						String tmp = reader.nextName();
						if ( tmp.equals( "Format" ) ) {
							instruction.chart.flags = reader.nextInt();
						} else if ( tmp.equals( "Polygon" ) ) {
							instruction.chart.polygons = new ArrayList<ArrayList<PointF>>();
							// x and y are declared outside the point loops, so a point that lacks
							// X or Y takes the value from the point before it, or 0 for the first
							// point. For example, [{X:1,Y:2},{Y:5}] gives (1,2) and (1,5).
							double x = 0, y = 0;
							// The animated form is an array of point arrays and yields one polygon
							// per inner array. The plain form is a single point array and yields
							// exactly one polygon.
							if ( isAnimated ) {
								reader.beginArray();
								while ( reader.hasNext() ) {
									ArrayList<PointF> points = new ArrayList<PointF>();
									reader.beginArray();
									while ( reader.hasNext() ) {
										reader.beginObject();
										while( reader.hasNext() ) {
											String t2 = reader.nextName();
											if ( t2.equals( "X" ) ) {
												x = reader.nextDouble();
											} else if ( t2.equals( "Y" ) ) {
												y = reader.nextDouble();
											} else {
												reader.skipValue();
											}
										}
										reader.endObject();
										points.add( new PointF((float)x, (float)y) );
									}
									reader.endArray();
									instruction.chart.polygons.add( points );
								}
								reader.endArray();
							} else {
								ArrayList<PointF> points = new ArrayList<PointF>();
								reader.beginArray();
								while ( reader.hasNext() ) {
									reader.beginObject();
									while( reader.hasNext() ) {
										String t2 = reader.nextName();
										if ( t2.equals( "X" ) ) {
											x = reader.nextDouble();
										} else if ( t2.equals( "Y" ) ) {
											y = reader.nextDouble();
										} else {
											reader.skipValue();
										}
									}
									reader.endObject();
									points.add( new PointF((float)x, (float)y) );
								}
								reader.endArray();								
								instruction.chart.polygons.add( points );
							}
						} else {
							reader.skipValue();
						}
					}
					break;
				case 512:
					// The layer flag decides whether BoundingRect is an array of rect objects or a
					// single rect object, and whether IsCircularShape is an array or a single int.
					if ( isAnimated ) {
						while ( reader.hasNext() ) {
							String tmp = reader.nextName();
							if ( tmp.equals( "Format" ) ) {
								instruction.chart.flags = reader.nextInt();
							} else if ( tmp.equals( "BoundingRect" ) ) {
								reader.beginArray();
								// New two-slot arrays: rect objects after the second are skipped,
								// and with fewer than two rects the unused slots stay 0.0.
								instruction.chart.xValues = new double[2];
								instruction.chart.yValues = new double[2];
								instruction.chart.yScaled = new double[2];
								instruction.chart.zScaled = new double[2];
								int index = 0;
								while ( reader.hasNext() ) {
									if ( index < 2 ) {
										reader.beginObject();
										while ( reader.hasNext() ) {
											String t2 = reader.nextName();
											if ( t2.equals( "X" ) ) {
												instruction.chart.xValues[index] = reader.nextDouble();
											} else if ( t2.equals( "Y" ) ) {
												instruction.chart.yValues[index] = reader.nextDouble();
											} else if ( t2.equals( "Width" ) ) {
												instruction.chart.yScaled[index] = reader.nextDouble();
											} else if ( t2.equals( "Height" ) ) {
												instruction.chart.zScaled[index] = reader.nextDouble();
											} else {
												reader.skipValue();
											}
										}
										reader.endObject();
										++index;
									} else {
										reader.skipValue();
									}
								}
								reader.endArray();
							} else if ( tmp.equals( "IsCircularShape" ) ) {
								reader.beginArray();
								int count = 0;
								while ( reader.hasNext() ) {
									// Only the first element sets animationFrame, and later ones
									// are read as ints and dropped. An empty array leaves
									// animationFrame unchanged.
									if ( count < 1 ) {
										instruction.chart.animationFrame = reader.nextInt();
									} else {
										reader.nextInt();
									}
									++count;
								}
								reader.endArray();
							} else {
								reader.skipValue();
							}
						}
					} else {
						while ( reader.hasNext() ) {
							String tmp = reader.nextName();
							if ( tmp.equals( "Format" ) ) {
								instruction.chart.flags = reader.nextInt();
							} else if ( tmp.equals( "BoundingRect" ) ) {
								// In the plain form, the rectangle's X, Y, Width and Height go to
								// minY, minZ, maxX and maxY in that order, the same mapping that
								// cases 503, 801 and 121 use.
								reader.beginObject();
								while ( reader.hasNext() ) {
									String t2 = reader.nextName();
									if ( t2.equals( "X" ) ) {
										instruction.chart.minY = reader.nextDouble();
									} else if ( t2.equals( "Y" ) ) {
										instruction.chart.minZ = reader.nextDouble();
									} else if ( t2.equals( "Width" ) ) {
										instruction.chart.maxX = reader.nextDouble();
									} else if ( t2.equals( "Height" ) ) {
										instruction.chart.maxY = reader.nextDouble();
									} else {
										reader.skipValue();
									}
								}
								reader.endObject();
							} else if ( tmp.equals( "IsCircularShape" ) ) {
								// Here IsCircularShape is a plain int in animationFrame, the field
								// the animated form fills from its array's first element.
								instruction.chart.animationFrame = reader.nextInt();
							} else {
								reader.skipValue();
							}
						}
					}
					break;
				case 513:
					// The animated form wraps RGUsage, CX, CY, both radii and HEP in arrays, while
					// ExtraDepth and ExtraIntensity are plain ints in both forms.
					if ( isAnimated ) {
						while ( reader.hasNext() ) {
							String tmp = reader.nextName();
							if ( tmp.equals( "Format" ) ) {
								instruction.chart.flags = reader.nextInt();
							} else if ( tmp.equals( "RGUsage" ) ) {
								reader.beginArray();
								int index = 0;
								while ( reader.hasNext() ) {
									if ( index < 1 ) {
										instruction.chart.pointCount = reader.nextInt();
									} else {
										reader.nextInt();
									}
									++index;
								}
								reader.endArray();
							} else if ( tmp.equals( "CX" ) ) {
								reader.beginArray();
								// CX and CY keep two values each in centerXValues and
								// centerYValues, whereas the plain form keeps one value in centerX
								// and centerY.
								instruction.chart.centerXValues = new double[2];
								int index = 0;
								while ( reader.hasNext() ) {
									if ( index < 2 ) {
										instruction.chart.centerXValues[index] = reader.nextDouble();
										++index;
									} else {
										reader.nextInt();
									}
								}
								reader.endArray();
							} else if ( tmp.equals( "CY" ) ) {
								reader.beginArray();
								instruction.chart.centerYValues = new double[2];
								int index = 0;
								while ( reader.hasNext() ) {
									if ( index < 2 ) {
										instruction.chart.centerYValues[index] = reader.nextDouble();
										++index;
									} else {
										reader.nextInt();
									}
								}
								reader.endArray();
							} else if ( tmp.equals( "InnerRadius" ) ) {
								reader.beginArray();
								int index = 0;
								while ( reader.hasNext() ) {
									if ( index < 1 ) {
										instruction.chart.innerRadius = reader.nextDouble();
									} else {
										reader.nextInt();
									}
									++index;
								}
								reader.endArray();
							} else if ( tmp.equals( "OuterRadius" ) ) {
								reader.beginArray();
								int index = 0;
								while ( reader.hasNext() ) {
									if ( index < 1 ) {
										instruction.chart.outerRadius = reader.nextDouble();
									} else {
										reader.nextInt();
									}
									++index;
								}
								reader.endArray();
							} else if ( tmp.equals( "HEP" ) ) {
								reader.beginArray();
								int index = 0;
								while ( reader.hasNext() ) {
									if ( index < 1 ) {
										instruction.chart.shadeMode = reader.nextInt();
									} else {
										reader.nextInt();
									}
									++index;
								}
								reader.endArray();
							} else if ( tmp.equals( "ExtraDepth" ) ) {
								instruction.chart.highlightPosition = reader.nextInt();
							} else if ( tmp.equals( "ExtraIntensity" ) ) {
								instruction.chart.highlightOpacity = reader.nextInt();
							} else {
								reader.skipValue();
							}
						}
					} else {
						// In the plain form every member is a single value, read straight into its
						// field.
						while ( reader.hasNext() ) {
							String tmp = reader.nextName();
							if ( tmp.equals("Format") ) {
								instruction.chart.flags = reader.nextInt();
							} else if ( tmp.equals( "RGUsage" ) ) {
								instruction.chart.pointCount = reader.nextInt();
							} else if ( tmp.equals( "CX" ) ) {
								instruction.chart.centerX = reader.nextDouble();
							} else if ( tmp.equals( "CY" ) ) {
								instruction.chart.centerY = reader.nextDouble();
							} else if ( tmp.equals( "InnerRadius" ) ) {
								instruction.chart.innerRadius = reader.nextDouble();
							} else if ( tmp.equals( "OuterRadius" ) ) {
								instruction.chart.outerRadius = reader.nextDouble();
							} else if ( tmp.equals( "HEP" ) ) {
								instruction.chart.shadeMode = reader.nextInt();
							} else if ( tmp.equals( "ExtraDepth" ) ) {
								instruction.chart.highlightPosition = reader.nextInt();
							} else if ( tmp.equals( "ExtraIntensity" ) ) {
								instruction.chart.highlightOpacity = reader.nextInt();
							} else {
								reader.skipValue();
							}
						}
					}
					break;
				case 514:
					// Case 514 has no animated form. A start or end point gets a new PointF only
					// when it is present, so an absent one leaves that field untouched.
					while ( reader.hasNext() ) {
						String tmp = reader.nextName();
						if ( tmp.equals( "Format" ) ) {
							instruction.chart.flags = reader.nextInt();
						} else if ( tmp.equals( "StartPoint" ) ) {
							reader.beginObject();
							instruction.chart.startPoint = new PointF();
							while ( reader.hasNext() ) {
								String t2 = reader.nextName();
								if ( t2.equals( "X" ) ) {
									// These float coordinates are read with nextInt, so X and Y
									// must be whole numbers in the input; a value such as 1.5
									// makes nextInt throw NumberFormatException.
									instruction.chart.startPoint.x = reader.nextInt();
								} else if ( t2.equals( "Y" ) ) {
									instruction.chart.startPoint.y = reader.nextInt();
								} else {
									reader.skipValue();
								}
							}
							reader.endObject();
						} else if ( tmp.equals( "EndPoint" ) ) {
							reader.beginObject();
							instruction.chart.endPoint = new PointF();
							while ( reader.hasNext() ) {
								String t2 = reader.nextName();
								if ( t2.equals( "X" ) ) {
									instruction.chart.endPoint.x = reader.nextInt();
								} else if ( t2.equals( "Y" ) ) {
									instruction.chart.endPoint.y = reader.nextInt();
								} else {
									reader.skipValue();
								}
							}
							reader.endObject();
						} else {
							reader.skipValue();
						}
					}
					break;
				case 515:
					// Case 515 has no animated form. BorderUse fills polygonCount and Radius fills
					// depthScale, while CX and CY share centerX and centerY with the plain form of
					// 513.
					while ( reader.hasNext() ) {
						String tmp = reader.nextName();
						if ( tmp.equals( "Format" ) ) {
							instruction.chart.flags = reader.nextInt();
						} else if ( tmp.equals( "BorderUse" ) ) {
							instruction.chart.polygonCount = reader.nextInt();
						} else if ( tmp.equals( "CX" ) ) {
							instruction.chart.centerX = reader.nextDouble();
						} else if ( tmp.equals( "CY" ) ) {
							instruction.chart.centerY = reader.nextDouble();
						} else if ( tmp.equals( "Radius" ) ) {
							instruction.chart.depthScale = reader.nextDouble();
						} else if ( tmp.equals( "Thickness" ) ) {
							instruction.chart.thickness = reader.nextInt();
						} else {
							reader.skipValue();
						}
					}
					break;
				case 112:
					if ( isAnimated ) {
						while ( reader.hasNext() ) {
							String tmp = reader.nextName();
							if ( tmp.equals( "X" ) ) {
								reader.beginArray();
								instruction.chart.xValues = new double[2];
								int index = 0;
								while ( reader.hasNext() ) {
									if ( index < 2 ) {
										instruction.chart.xValues[index] = reader.nextDouble();
										++index;
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else if ( tmp.equals( "Y" ) ) {
								reader.beginArray();
								instruction.chart.yValues = new double[2];
								int index = 0;
								while ( reader.hasNext() ) {
									if ( index < 2 ) {
										instruction.chart.yValues[index] = reader.nextDouble();
										++index;
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else if ( tmp.equals( "CA" ) ) {
								reader.beginArray();
								int index = 0;
								while ( reader.hasNext() ) {
									if ( index < 1 ) {
										instruction.chart.left = reader.nextDouble();
									} else {
										reader.nextDouble();
									}
									++index;
								}
								reader.endArray();
							} else if ( tmp.equals( "BPX" ) ) {
								reader.beginArray();
								instruction.chart.zValues = new double[2];
								int index = 0;
								while ( reader.hasNext() ) {
									if ( index < 2 ) {
										instruction.chart.zValues[index] = reader.nextDouble();
										++index;
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else if ( tmp.equals( "BPY" ) ) {
								reader.beginArray();
								instruction.chart.xMinValues = new double[2];
								int index = 0;
								while ( reader.hasNext() ) {
									if ( index < 2 ) {
										instruction.chart.xMinValues[index] = reader.nextDouble();
										++index;
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else {
								reader.skipValue();
							}
						}
					} else {
						// The plain form keeps X and Y in minY and minZ and CA in left. It skips
						// BPX and BPY.
						while ( reader.hasNext() ) {
							String tmp = reader.nextName();
							if ( tmp.equals( "X" ) ) {
								instruction.chart.minY = reader.nextDouble();
							} else if ( tmp.equals( "Y" ) ) {
								instruction.chart.minZ = reader.nextDouble();
							} else if ( tmp.equals( "CA" ) ) {
								instruction.chart.left = reader.nextDouble();
							} else {
								reader.skipValue();
							}
						}
					}
					break;
				// Parsed exactly like case 112, member for member and field for field.
				case 111:
					if ( isAnimated ) {
						while ( reader.hasNext() ) {
							String tmp = reader.nextName();
							if ( tmp.equals( "X" ) ) {
								reader.beginArray();
								instruction.chart.xValues = new double[2];
								int index = 0;
								while ( reader.hasNext() ) {
									if ( index < 2 ) {
										instruction.chart.xValues[index] = reader.nextDouble();
										++index;
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else if ( tmp.equals( "Y" ) ) {
								reader.beginArray();
								instruction.chart.yValues = new double[2];
								int index = 0;
								while ( reader.hasNext() ) {
									if ( index < 2 ) {
										instruction.chart.yValues[index] = reader.nextDouble();
										++index;
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else if ( tmp.equals( "CA" ) ) {
								reader.beginArray();
								int index = 0;
								while ( reader.hasNext() ) {
									if ( index < 1 ) {
										instruction.chart.left = reader.nextDouble();
									} else {
										reader.nextDouble();
									}
									++index;
								}
								reader.endArray();
							} else if ( tmp.equals( "BPX" ) ) {
								reader.beginArray();
								instruction.chart.zValues = new double[2];
								int index = 0;
								while ( reader.hasNext() ) {
									if ( index < 2 ) {
										instruction.chart.zValues[index] = reader.nextDouble();
										++index;
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else if ( tmp.equals( "BPY" ) ) {
								reader.beginArray();
								instruction.chart.xMinValues = new double[2];
								int index = 0;
								while ( reader.hasNext() ) {
									if ( index < 2 ) {
										instruction.chart.xMinValues[index] = reader.nextDouble();
										++index;
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else {
								reader.skipValue();
							}
						}
					} else {
						while ( reader.hasNext() ) {
							String tmp = reader.nextName();
							if ( tmp.equals( "X" ) ) {
								instruction.chart.minY = reader.nextDouble();
							} else if ( tmp.equals( "Y" ) ) {
								instruction.chart.minZ = reader.nextDouble();
							} else if ( tmp.equals( "CA" ) ) {
								instruction.chart.left = reader.nextDouble();
							} else {
								reader.skipValue();
							}
						}
					}
					break;
				case 113:
					if ( isAnimated ) {
						while ( reader.hasNext() ) {
							String tmp = reader.nextName();
							if ( tmp.equals( "X" ) ) {
								reader.beginArray();
								instruction.chart.xValues = new double[2];
								int index = 0;
								while ( reader.hasNext() ) {
									if ( index < 2 ) {
										instruction.chart.xValues[index] = reader.nextDouble();
										++index;
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else if ( tmp.equals( "Y" ) ) {
								reader.beginArray();
								instruction.chart.yValues = new double[2];
								int index = 0;
								while ( reader.hasNext() ) {
									if ( index < 2 ) {
										instruction.chart.yValues[index] = reader.nextDouble();
										++index;
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else if ( tmp.equals( "CP1X" ) ) {
								reader.beginArray();
								// In the animated form, the four control-point members go to
								// xMaxValues, yMinValues, yMaxValues and xScaled. In the plain
								// form they go to controlX1, controlY1, controlX2 and controlY2.
								instruction.chart.xMaxValues = new double[2];
								int index = 0;
								while ( reader.hasNext() ) {
									if ( index < 2 ) {
										instruction.chart.xMaxValues[index] = reader.nextDouble();
										++index;
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else if ( tmp.equals( "CP1Y" ) ) {
								reader.beginArray();
								instruction.chart.yMinValues = new double[2];
								int index = 0;
								while ( reader.hasNext() ) {
									if ( index < 2 ) {
										instruction.chart.yMinValues[index] = reader.nextDouble();
										++index;
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else if ( tmp.equals( "CP2X" ) ) {
								reader.beginArray();
								instruction.chart.yMaxValues = new double[2];
								int index = 0;
								while ( reader.hasNext() ) {
									if ( index < 2 ) {
										instruction.chart.yMaxValues[index] = reader.nextDouble();
										++index;
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else if ( tmp.equals( "CP2Y" ) ) {
								reader.beginArray();
								instruction.chart.xScaled = new double[2];
								int index = 0;
								while ( reader.hasNext() ) {
									if ( index < 2 ) {
										instruction.chart.xScaled[index] = reader.nextDouble();
										++index;
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else {
								reader.skipValue();
							}
						}
					} else {
						while ( reader.hasNext() ) {
							String tmp = reader.nextName();
							if ( tmp.equals( "X" ) ) {
								instruction.chart.minY = reader.nextDouble();
							} else if ( tmp.equals( "Y" ) ) {
								instruction.chart.minZ = reader.nextDouble();
							} else if ( tmp.equals( "CP1X" ) ) {
								instruction.chart.controlX1 = reader.nextDouble();
							} else if ( tmp.equals( "CP1Y" ) ) {
								instruction.chart.controlY1 = reader.nextDouble();
							} else if ( tmp.equals( "CP2X" ) ) {
								instruction.chart.controlX2 = reader.nextDouble();
							} else if ( tmp.equals( "CP2Y" ) ) {
								instruction.chart.controlY2 = reader.nextDouble();
							} else {
								reader.skipValue();
							}
						}
					}
					break;
				case 132:
					// Only the animated form carries values here
					if ( isAnimated ) {
						while ( reader.hasNext() ) {
							String tmp = reader.nextName();
							if ( tmp.equals( "MarkSize" ) ) {
								reader.beginArray();
								int index = 0;
								while ( reader.hasNext() ) {
									if ( index < 1 ) {
										instruction.chart.shapeSize = reader.nextDouble();
									} else {
										reader.nextDouble();
									}
									++index;
								}
								reader.endArray();
							} else if ( tmp.equals( "MarkShape" ) ) {
								reader.beginArray();
								int index = 0;
								while ( reader.hasNext() ) {
									if ( index < 1 ) {
										instruction.chart.shapeType = reader.nextInt();
									} else {
										reader.nextInt();
									}
									++index;
								}
								reader.endArray();
							} else if ( tmp.equals( "Angle" ) ) {
								reader.beginArray();
								instruction.chart.angleValues = new double[2];
								int index = 0;
								while ( reader.hasNext() ) {
									if ( index < 2 ) {
										instruction.chart.angleValues[index] = reader.nextDouble();
										++index;
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else if ( tmp.equals( "NeedleSize" ) ) {
								reader.beginArray();
								int index = 0;
								while ( reader.hasNext() ) {
									if ( index < 1 ) {
										instruction.chart.orbitRadius = reader.nextDouble();
									} else {
										reader.nextDouble();
									}
									++index;
								}
								reader.endArray();
							} else if ( tmp.equals( "BPX" ) ) {
								reader.beginArray();
								instruction.chart.zValues = new double[2];
								int index = 0;
								while ( reader.hasNext() ) {
									if ( index < 2 ) {
										instruction.chart.zValues[index] = reader.nextDouble();
										++index;
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else if ( tmp.equals( "BPY" ) ) {
								reader.beginArray();
								instruction.chart.xMinValues = new double[2];
								int index = 0;
								while ( reader.hasNext() ) {
									if ( index < 2 ) {
										instruction.chart.xMinValues[index] = reader.nextDouble();
										++index;
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else {
								reader.skipValue();
							}
						}
					}
					// With a non-animated layer this case consumes nothing, so the outer loop
					// skips the remaining members and only the code is set.
					break;
				case 501:
					// Case 501 has no animated form. DarkerFactor is a single double in brightness
					// here, whereas case 503 wraps it in an array when the layer is animated.
					while ( reader.hasNext() ) {
						String tmp = reader.nextName();
						if ( tmp.equals( "Format" ) ) {
							instruction.chart.flags = reader.nextInt();
						} else if ( tmp.equals( "DarkerFactor" ) ) {
							instruction.chart.brightness = reader.nextDouble();
						} else if ( tmp.equals( "HEP" ) ) {
							instruction.chart.shadeMode = reader.nextInt();
						} else {
							reader.skipValue();
						}
					}
					break;
				case 503:
					// Parsed like case 512, except that DarkerFactor, which fills brightness,
					// takes the place of IsCircularShape.
					if ( isAnimated ) {
						while ( reader.hasNext() ) {
							String tmp = reader.nextName();
							if ( tmp.equals( "Format" ) ) {
								instruction.chart.flags = reader.nextInt();
							} else if ( tmp.equals( "BoundingRect" ) ) {
								reader.beginArray();

								instruction.chart.xValues = new double[2];
								instruction.chart.yValues = new double[2];
								instruction.chart.yScaled = new double[2];
								instruction.chart.zScaled = new double[2];
								
								int index = 0;
								while ( reader.hasNext() ) {
									if ( index < 2 ) {
										reader.beginObject();
										while( reader.hasNext() ) {
											String t2 = reader.nextName();
											if ( t2.equals( "X" ) ) {
												instruction.chart.xValues[index] = reader.nextDouble();
											} else if ( t2.equals( "Y" ) ) {
												instruction.chart.yValues[index] = reader.nextDouble();
											} else if ( t2.equals( "Width" ) ) {
												instruction.chart.yScaled[index] = reader.nextDouble();
											} else if ( t2.equals( "Height" ) ) {
												instruction.chart.zScaled[index] = reader.nextDouble();
											} else {
												reader.skipValue();
											}
										}
										reader.endObject();
										++index;
									} else {
										reader.skipValue();
									}
								}
								reader.endArray();
							} else if ( tmp.equals( "DarkerFactor" ) ) {
								reader.beginArray();
								int index = 0;
								while ( reader.hasNext() ) {
									// Need the first value
									if ( index < 1 ) {
										instruction.chart.brightness = reader.nextDouble();
									} else {
										reader.nextDouble();
									}
									++index;
								}
								reader.endArray();
							} else {
								reader.skipValue();
							}
						}
					} else {
						while ( reader.hasNext() ) {
							String tmp = reader.nextName();
							if ( tmp.equals( "Format" ) ) {
								instruction.chart.flags = reader.nextInt();
							} else if ( tmp.equals( "BoundingRect" ) ) {
								reader.beginObject();
								while( reader.hasNext() ) {
									String t2 = reader.nextName();
									if ( t2.equals( "X" ) ) {
										instruction.chart.minY = reader.nextDouble();
									} else if ( t2.equals( "Y" ) ) {
										instruction.chart.minZ = reader.nextDouble();
									} else if ( t2.equals( "Width" ) ) {
										instruction.chart.maxX = reader.nextDouble();
									} else if ( t2.equals( "Height" ) ) {
										instruction.chart.maxY = reader.nextDouble();
									} else {
										reader.skipValue();
									}
								}
								reader.endObject();
							} else if ( tmp.equals( "DarkerFactor" ) ) {
								instruction.chart.brightness = reader.nextDouble();
							} else {
								reader.skipValue();
							}
						}
					}
					break;
				case 601:
					// Only Format is kept for this code; every other member is skipped.
					while ( reader.hasNext() ) {
						String tmp = reader.nextName();
						if ( tmp.equals( "Format" ) ) {
							instruction.chart.flags = reader.nextInt();
						} else {
							reader.skipValue();
						}
					}
					break;
				case 302:
					// Only LineWidth is kept, as a double in strokeWidth; any other member,
					// including Format, is skipped.
					while ( reader.hasNext() ) {
						if ( reader.nextName().equals( "LineWidth" ) ) {
							instruction.chart.strokeWidth = reader.nextDouble();
						} else {
							reader.skipValue();
						}
					}
					break;
				case 701:
					while ( reader.hasNext() ) {
						String tmp = reader.nextName();
						if ( tmp.equals( "Format" ) ) {
							instruction.chart.flags = reader.nextInt();
						} else if ( tmp.equals( "StartPoint" ) ) {
							reader.beginObject();
							while ( reader.hasNext() ) {
								String t2 = reader.nextName();
								if ( t2.equals( "X" ) ) {
									// This StartPoint goes into minY and minZ as doubles, unlike
									// the StartPoint of case 514, which becomes a PointF read with
									// nextInt.
									instruction.chart.minY = reader.nextDouble();
								} else if ( t2.equals( "Y" ) ) {
									instruction.chart.minZ = reader.nextDouble();
								} else {
									reader.skipValue();
								}
							}
							reader.endObject();
						} else if ( tmp.equals( "Text" ) ) {
							// Read with nextString, so a numeric value arrives in its string form.
							instruction.chart.label = reader.nextString();
						} else {
							reader.skipValue();
						}
					}
					break;
				case 801:
					if ( isAnimated ) {
						while ( reader.hasNext() ) {
							String tmp = reader.nextName();
							if ( tmp.equals( "Rect" ) ) {
								reader.beginArray();
								instruction.chart.xValues = new double[2];
								instruction.chart.yValues = new double[2];
								instruction.chart.yScaled = new double[2];
								instruction.chart.zScaled = new double[2];
								int index = 0;
								while ( reader.hasNext() ) {
									if ( index < 2 ) {
										// each object is a rect with:
										reader.beginObject();
										while ( reader.hasNext() ) {
											String t2 = reader.nextName();
											if ( t2.equals( "X" ) ) {
												instruction.chart.xValues[index] = reader.nextDouble();
											} else if ( t2.equals( "Y" ) ) {
												instruction.chart.yValues[index] = reader.nextDouble();;
											} else if ( t2.equals( "Width" ) ) {
												instruction.chart.yScaled[index] = reader.nextDouble();
											} else if ( t2.equals( "Height" ) ) {
												instruction.chart.zScaled[index] = reader.nextDouble();
											} else {
												reader.skipValue();
											}
										}
										reader.endObject();
										++index;
									} else {
										reader.skipValue();
									}
								}
								reader.endArray();
							} else if ( tmp.equals( "RotationAngle" ) ) {
								// The animated form reads RotationAngle with nextInt and the plain
								// form reads it with nextDouble, so only the plain form accepts a
								// fractional angle.
								instruction.chart.frameAngle = reader.nextInt();
							} else if ( tmp.equals( "BevelDepth" ) ) {
								instruction.chart.bevelSize = reader.nextInt();
							} else if ( tmp.equals( "LTColor" ) ) {
								reader.beginObject();
								int r = 0, g = 0, b = 0;
								while ( reader.hasNext() ) {
									String t2 = reader.nextName();
									if ( t2.equals( "R" ) ) {
										r = reader.nextInt();
									} else if ( t2.equals( "G" ) ) {
										g = reader.nextInt();
									} else if ( t2.equals( "B" ) ) {
										b = reader.nextInt();
									} else {
										reader.skipValue();
									}
								}
								// LTColor and RBColor are stored as opaque Color.rgb values, and
								// their transparency comes separately from LTAlpha and RBAlpha.
								instruction.chart.lightColor = Color.rgb(r, g, b);
								reader.endObject();
							} else if ( tmp.equals( "LTAlpha" ) ) {
								instruction.chart.lightAlpha = reader.nextInt();
							} else if ( tmp.equals( "RBColor" ) ) {
								reader.beginObject();
								int r = 0, g = 0, b = 0;
								while ( reader.hasNext() ) {
									String t2 = reader.nextName();
									if ( t2.equals( "R" ) ) {
										r = reader.nextInt();
									} else if ( t2.equals( "G" ) ) {
										g = reader.nextInt();
									} else if ( t2.equals( "B" ) ) {
										b = reader.nextInt();
									} else {
										reader.skipValue();
									}
								}
								instruction.chart.darkColor = Color.rgb(r, g, b);
								reader.endObject();
							} else if ( tmp.equals( "RBAlpha" ) ) {
								instruction.chart.darkAlpha = reader.nextInt();
							} else {
								reader.skipValue();
							}
						}
					} else {
						while ( reader.hasNext() ) {
							String tmp = reader.nextName();
							if ( tmp.equals( "Rect" ) ) {
								reader.beginObject();
								while ( reader.hasNext() ) {
									String t2 = reader.nextName();
									if ( t2.equals( "X" ) ) {
										instruction.chart.minY = reader.nextDouble();
									} else if ( t2.equals( "Y" ) ) {
										instruction.chart.minZ = reader.nextDouble();;
									} else if ( t2.equals( "Width" ) ) {
										instruction.chart.maxX = reader.nextDouble();
									} else if ( t2.equals( "Height" ) ) {
										instruction.chart.maxY = reader.nextDouble();
									} else {
										reader.skipValue();
									}
								}
								reader.endObject();
							} else if ( tmp.equals( "RotationAngle" ) ) {
								instruction.chart.frameAngle = reader.nextDouble();
							} else if ( tmp.equals( "BevelDepth" ) ) {
								instruction.chart.bevelSize = reader.nextInt();
							} else if ( tmp.equals( "LTColor" ) ) {
								reader.beginObject();
								int r = 0, g = 0, b = 0;
								while ( reader.hasNext() ) {
									String t2 = reader.nextName();
									if ( t2.equals( "R" ) ) {
										r = reader.nextInt();
									} else if ( t2.equals( "G" ) ) {
										g = reader.nextInt();
									} else if ( t2.equals( "B" ) ) {
										b = reader.nextInt();
									} else {
										reader.skipValue();
									}
								}
								instruction.chart.lightColor = Color.rgb(r, g, b);
								reader.endObject();
							} else if ( tmp.equals( "LTAlpha" ) ) {
								instruction.chart.lightAlpha = reader.nextInt();
							} else if ( tmp.equals( "RBColor" ) ) {
								reader.beginObject();
								int r = 0, g = 0, b = 0;
								while ( reader.hasNext() ) {
									String t2 = reader.nextName();
									if ( t2.equals( "R" ) ) {
										r = reader.nextInt();
									} else if ( t2.equals( "G" ) ) {
										g = reader.nextInt();
									} else if ( t2.equals( "B" ) ) {
										b = reader.nextInt();
									} else {
										reader.skipValue();
									}
								}
								instruction.chart.darkColor = Color.rgb(r, g, b);
								reader.endObject();
							} else if ( tmp.equals( "RBAlpha" ) ) {
								instruction.chart.darkAlpha = reader.nextInt();
							} else {
								reader.skipValue();
							}
						}
					}
					break;
				case 121:
					// X, Y, W and H follow the rectangle mapping of case 512: xValues, yValues,
					// yScaled and zScaled when animated, and minY, minZ, maxX and maxY otherwise.
					if ( isAnimated ) {
						while ( reader.hasNext() ) {
							String tmp = reader.nextName();
							if ( tmp.equals( "X" ) ) {
								reader.beginArray();
								instruction.chart.xValues = new double[2];
								int index = 0;
								while ( reader.hasNext() ) {
									if ( index < 2 ) {
										instruction.chart.xValues[index] = reader.nextDouble();
										++index;
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else if ( tmp.equals( "Y" ) ) {
								reader.beginArray();
								instruction.chart.yValues = new double[2];
								int index = 0;
								while ( reader.hasNext() ) {
									if ( index < 2 ) {
										instruction.chart.yValues[index] = reader.nextDouble();
										++index;
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else if ( tmp.equals( "W" ) ) {
								reader.beginArray();
								instruction.chart.yScaled = new double[2];
								int index = 0;
								while ( reader.hasNext() ) {
									if ( index < 2 ) {
										instruction.chart.yScaled[index] = reader.nextDouble();
										++index;
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else if ( tmp.equals( "H" ) ) {
								reader.beginArray();
								instruction.chart.zScaled = new double[2];
								int index = 0;
								while ( reader.hasNext() ) {
									if ( index < 2 ) {
										instruction.chart.zScaled[index] = reader.nextDouble();
										++index;
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else {
								reader.skipValue();
							}
						}
					} else {
						while ( reader.hasNext() ) {
							String tmp = reader.nextName();
							if ( tmp.equals( "X" ) ) {
								instruction.chart.minY = reader.nextDouble();
							} else if ( tmp.equals( "Y" ) ) {
								instruction.chart.minZ = reader.nextDouble();
							} else if ( tmp.equals( "W" ) ) {
								instruction.chart.maxX = reader.nextDouble();
							} else if ( tmp.equals( "H" ) ) {
								instruction.chart.maxY = reader.nextDouble();
							} else {
								reader.skipValue();
							}
						}
					}
					break;
				case 122:
					if ( isAnimated ) {
						while ( reader.hasNext() ) {
							String tmp = reader.nextName();
							if ( tmp.equals( "X" ) ) {
								reader.beginArray();
								instruction.chart.xValues = new double[2];
								int index = 0;
								while ( reader.hasNext() ) {
									if ( index < 2 ) {
										instruction.chart.xValues[index] = reader.nextDouble();
										++index;
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else if ( tmp.equals( "Y" ) ) {
								reader.beginArray();
								instruction.chart.yValues = new double[2];
								int index = 0;
								while ( reader.hasNext() ) {
									if ( index < 2 ) {
										instruction.chart.yValues[index] = reader.nextDouble();
										++index;
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else if ( tmp.equals( "Radius" ) ) {
								// In the animated form, Radius, StartAngle and EndAngle go to
								// startAngles, endAngles and sweepAngles, two values each. The
								// plain form puts them into depthScale, padding and radius.
								reader.beginArray();
								instruction.chart.startAngles = new double[2];
								int index = 0;
								while ( reader.hasNext() ) {
									if ( index < 2 ) {
										instruction.chart.startAngles[index] = reader.nextDouble();
										++index;
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else if ( tmp.equals( "StartAngle" ) ) {
								reader.beginArray();
								instruction.chart.endAngles = new double[2];
								int index = 0;
								while ( reader.hasNext() ) {
									if ( index < 2 ) {
										instruction.chart.endAngles[index] = reader.nextDouble();
										++index;
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else if ( tmp.equals( "EndAngle" ) ) {
								reader.beginArray();
								instruction.chart.sweepAngles = new double[2];
								int index = 0;
								while ( reader.hasNext() ) {
									if ( index < 2 ) {
										instruction.chart.sweepAngles[index] = reader.nextDouble();
										++index;
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else if ( tmp.equals( "AntiClockwise" ) ) {
								reader.beginArray();
								int index = 0;
								while ( reader.hasNext() ) {
									if ( index < 1 ) {
										instruction.chart.rotation = reader.nextInt();
									} else {
										reader.nextInt();
									}
									++index;
								}
								reader.endArray();
							} else {
								reader.skipValue();
							}
						}
					} else {
						while ( reader.hasNext() ) {
							String tmp = reader.nextName();
							if ( tmp.equals( "X" ) ) {
								instruction.chart.minY = reader.nextDouble();
							} else if ( tmp.equals( "Y" ) ) {
								instruction.chart.minZ = reader.nextDouble();
							} else if ( tmp.equals( "Radius" ) ) {
								instruction.chart.depthScale = reader.nextDouble();
							} else if ( tmp.equals( "StartAngle" ) ) {
								instruction.chart.padding = reader.nextDouble();
							} else if ( tmp.equals( "EndAngle" ) ) {
								instruction.chart.radius = reader.nextDouble();
							} else if ( tmp.equals( "AntiClockwise" ) ) {
								instruction.chart.rotation = reader.nextInt();
							} else {
								reader.skipValue();
							}
						}
					}
					break;
				case 13:
					while ( reader.hasNext() ) {
						String tmp = reader.nextName();
						// Case 13 has no animated form; its point comes from a nested "Anchor"
						// object, and "Radian" fills rotationAngle.
						if ( tmp.equals( "Anchor" ) ) {
							reader.beginObject();
							while ( reader.hasNext() ) {
								String t2 = reader.nextName();
								if ( t2.equals( "X" ) ) {
									instruction.chart.minY = reader.nextDouble();
								} else if ( t2.equals( "Y" ) ) {
									instruction.chart.minZ = reader.nextDouble();
								} else {
									reader.skipValue();
								}
							}
							reader.endObject();
						} else if ( tmp.equals( "Radian" ) ) {
							instruction.chart.rotationAngle = reader.nextDouble();
						} else {
							reader.skipValue();
						}
					}
					break;
				case 12:
					// Case 12 uses only the flat X and Y members, stored in minY and minZ.
					while ( reader.hasNext() ) {
						String tmp = reader.nextName();
						if ( tmp.equals( "X" ) ) {
							instruction.chart.minY = reader.nextDouble();
						} else if ( tmp.equals( "Y" ) ) {
							instruction.chart.minZ = reader.nextDouble();
						} else {
							reader.skipValue();
						}
					}
					break;
				case 303:
					while ( reader.hasNext() ) {
						if ( reader.nextName().equals( "Type" ) ) {
							instruction.chart.joinType = reader.nextInt();
						} else {
							reader.skipValue();
						}
					}
					break;
				}
			} else {
				// Members ahead of "Ins" end up here, as do all members of an instruction whose
				// code has no case.
				reader.skipValue();
			}
		}
		// Succeeds only when the case loop, or this loop, has consumed every member.
		reader.endObject();
		return instruction;
	}

	public boolean readHeader( JsonReader reader ) throws IOException {
		String name;

		// Unlike parseGraph, this reader is not set lenient. The recognised members have to come
		// before any other member, because the first unrecognised name ends the read.
		reader.beginObject();
		while ( reader.hasNext() ) {
			name = reader.nextName();
			if ( name.equals( "Areas" ) ) {
				m_areas = new ArrayList<GraphSettings>();
				
				reader.beginArray();
				while ( reader.hasNext() ) {
					// Each area is read by readArea, the same method readAreas uses for the body's
					// areas, and a second "Areas" member would replace this list.
					m_areas.add( readArea( reader ) );
				}
				reader.endArray();
				
			} else if ( name.equals("tks") ) {
				m_tks = reader.nextString();
				m_hasTks = true;
			} else if ( name.equals( "tty" ) ) {
				// The value of "tty" is skipped but still sets m_hasTks, so hasTks can be true
				// while getTks returns null.
				reader.skipValue();
				m_hasTks = true;
			} else if ( name.equals( "infowindowTarget" ) ) {
					m_infowindowTarget = reader.nextString();
			} else if ( name.equals( "ck" ) ) {
				m_ck = reader.nextString();
			} else if ( name.equals( "ckey" ) ) {
				m_ckey = reader.nextString();
			} else if ( name.equals( "cshowall" ) ) {
				// parseBoolean gives true only for "true" in any letter case; "yes", "1" or any
				// other string gives false.
				m_showAll = Boolean.parseBoolean( reader.nextString() );
			} else if ( name.equals( "Selectable" ) ) {
				// The value is read as a string and dropped; a value that is neither a string nor
				// a number makes nextString throw.
				reader.nextString();
			} else {
				// Stop at the first unknown entry
				return true;
			}
		}
		// Reached only when every member had a known name. On the first unknown name the method
		// returns true at once, leaving that name's value and the end of the object unread, so
		// every normal return is true.
		reader.endObject();
		
		return true;
	}
	
	/**
	 * Reads one area object into a GraphSettings. A missing "Coords" leaves values unset, and "SC" is
	 * decoded by parseHexColor, so it needs at least six hex characters.
	 */
	public GraphSettings readArea( JsonReader reader ) throws IOException {
		// Fields that are not named keep the values GraphSettings starts with; the Point
		// coordinates are read as ints.
		GraphSettings style = new GraphSettings();

		reader.beginObject();
		while ( reader.hasNext() ) {
			String name = reader.nextName();

			if ( name.equals("OID") ) {
				style.selection = reader.nextInt();
			} else if ( name.equals("SID") ) {
				style.step = reader.nextInt();
			} else if ( name.equals("GID") ) {
				style.offset = reader.nextInt();
			} else if ( name.equals("Shape") ) {
				style.shapeType = reader.nextInt();
			} else if ( name.equals("Point") ) {
				// POINT
				reader.beginObject();
				// Only X and Y of the point are kept; any other member inside it is skipped.
				while ( reader.hasNext() ) {
					String name2 = reader.nextName();
					if ( name2.equals("X") ) {
						style.x = reader.nextInt();
					} else if ( name2.equals("Y") ) {
						style.y = reader.nextInt();
					} else {
						reader.skipValue();
					}
				}
				reader.endObject();
			} else if ( name.equals("Coords") ) {
				// COORDS
				style.values = new ArrayList<Double>();
				reader.beginArray();
				while ( reader.hasNext() ) {
					// Each element must be a number, since it is read with nextDouble; an empty
					// array gives an empty list, not null.
					style.values.add( reader.nextDouble() );
				}
				reader.endArray();
			} else if ( name.equals("Selectable") ) {
				// In an area, "Selectable" is an int stored in selectable. buildShapes treats -1
				// differently from every other value.
				style.selectable = reader.nextInt();
			} else if ( name.equals("Text") ) {
				style.label = reader.nextString();
			} else if ( name.equals( "SC" ) ) {
				// SC should hold lowercase hex digits in its first six characters; see
				// parseHexColor for how other characters decode.
				style.color = parseHexColor( reader.nextString() );
			} else {
				reader.skipValue();
			}
		}

		reader.endObject();
		return style;
	}
	
	public void readUnits( JsonReader reader ) throws IOException {
		// Replaces any earlier layers. The unit index is not reset here, so the first unit gets
		// index 0 only when parseGraph has set it to -1.
		m_controller.getRenderState().layers = new ArrayList<ChartLayer>();
		
		reader.beginArray();
		while ( reader.hasNext() ) {
			++m_unitIndex;
			// The count restarts for each unit, so the batch and final reports in readInstructions
			// carry per-unit totals.
			m_instructionCount = 0;
			readUnit( reader );
		}
		reader.endArray();
		
		// After all units, if an animated unit exists and the controller is closed, a size of 0 is
		// reported for the first animated unit, which got no reports from readInstructions.
		if ( m_animStartUnit != -1 && m_controller.isClosed() ) {
			m_controller.setGraphSize( m_animStartUnit, 0 ); // Set the start of animated layers
		}
	}
	
	public String readData( JsonReader reader ) throws IOException {
		// Returns null when the object has no "eg" member; if "eg" appears more than once, the
		// last value wins.
		String data = null;
		
		reader.beginObject();
		while ( reader.hasNext() ) {
			String name = reader.nextName();
			if ( name.equals( "eg" ) ) {
				data = reader.nextString();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		
		return data;
	}
	
	public boolean parseGraph( JsonReader reader ) throws IOException {
		try {
			// The lock is taken before any render-state write and released in the finally block,
			// whether parsing returns or throws.
			m_controller.getRenderState().drawLock.acquire();
		} catch ( InterruptedException e ) {
			TaggedLog.ignore( e );
			// An interrupt during the wait is logged and the thread's interrupted flag is set
			// again so callers can still see it; parsing then goes on.
			Thread.currentThread().interrupt();
		}
        
		try {
		// Starting at -1 lets the pre-increment in readUnits make the first unit 0; readUnits sets
		// the instruction count to 0 for each unit anyway.
		m_instructionCount = -1;
		m_unitIndex = -1;
		
		// Lenient mode makes the JsonReader accept relaxed syntax such as unquoted names or
		// single-quoted strings.
		reader.setLenient( true );
		reader.beginObject();
		
		while ( reader.hasNext() ) {
			String name = reader.nextName();

			if ( name.equals("graphType") ) {
				// Top-level members are handled in whatever order they appear, and a unit, format
				// or area list found later replaces its own earlier list.
				m_controller.getRenderState().index = reader.nextInt();
			} else if ( name.equals("GW") ) {
				m_controller.getRenderState().width = reader.nextInt();
			} else if ( name.equals("GH") ) {
				m_controller.getRenderState().height = reader.nextInt();
			} else if ( name.equals("UnitList") ) {
				readUnits( reader );
			} else if ( name.equals("FormatList") ) {
				readFormats( reader );
			 } else if ( name.equals("Areas") ) {
				 // Body areas go to the controller as pending selections instead of being kept in
				 // m_areas.
				 ArrayList<Shape> shapes = readAreas( reader );
				 m_controller.setPendingSelections( shapes );
			} else if ( name.equals("data") ) {
				// The message becomes null when "data" has no "eg" member.
				m_controller.getRenderState().message = readData( reader );
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
	    
		} finally {
	    	m_controller.getRenderState().drawLock.release();
		}
		// Every call that doesn't throw returns true.
		return true;
	}
	
	public int parseHexColor( String hex ) {
		int r = 0, g = 0, b = 0;
		int char_val;

		// Decodes the first six characters as two hex digits each for red, green and blue, with
		// the first digit of each pair multiplied by 16. For "ff8000": red 15*16+15 = 255, green
		// 8*16+0 = 128, blue 0, giving Color.rgb(255,128,0).
		for ( int i = 0; i < 6; ++i ) {
			// charAt throws StringIndexOutOfBoundsException when the string is shorter than six
			// characters; characters after the sixth are ignored.
			char_val = hex.charAt( i );

			if ( i < 2 ) {
				// Codes 48 to 57 are '0' to '9' and give 0 to 9; codes 97 to 102 are 'a' to 'f'
				// and give 10 to 15.
				if ( char_val >= 48 && char_val <= 57 ) {
					char_val -= 48;
				} else if ( char_val >= 97 && char_val <= 102 ) {
					char_val -= 87;
				} else {
					// Any other character, including uppercase 'A' to 'F' and '#', counts as 0. So
					// "FF8000" gives Color.rgb(0,128,0), and "#ff8000" gives red 0*16+15 = 15,
					// green 15*16+8 = 248 and blue 0.
					char_val = 0;
				}

				if ( i == 0 ) {
					char_val *= 16;
				}
				r += char_val;
			} else if ( i < 4 ) {
				if ( char_val >= 48 && char_val <= 57 ) {
					char_val -= 48;
				} else if ( char_val >= 97 && char_val <= 102 ) {
					char_val -= 87;
				} else {
					char_val = 0;
				}

				if ( i == 2 ) {
					char_val *= 16;
				}
				g += char_val;
			} else {
				if ( char_val >= 48 && char_val <= 57 ) {
					char_val -= 48;
				} else if ( char_val >= 97 && char_val <= 102 ) {
					char_val -= 87;
				} else {
					char_val = 0;
				}

				if ( i == 4 ) {
					char_val *= 16;
				}

				b += char_val;
			}
		}
		
		// The result is opaque, since Color.rgb sets alpha to 255.
		return Color.rgb( r, g, b );
	}
	
	// Getters
	public String getCk() {
		// Null until a header with a "ck" member has been read.
		return m_ck;
	}
	
	public String getCkey() {
		// Null until a header with a "ckey" member has been read.
		return m_ckey;
	}
	
	public String getInfowindowTarget() {
		// Null until a header with an "infowindowTarget" member has been read.
		return m_infowindowTarget;
	}
	
	public boolean isShowAll() {
		// Stays true unless a header's "cshowall" string parses to false.
		return m_showAll;
	}
	
	public String getTks() {
		// Null unless the header had "tks"; a "tty" member alone sets hasTks but leaves this null.
		return m_tks;
	}
	
	/** Read the header of the json input and rebuild the shapes list from its areas.
	 * The previous areas list is restored afterwards.
	 * @return the result of reading the header
	 * @throws IOException
	 */
	public boolean buildShapes() throws IOException {
		// This reader is not set lenient, and closing it below also closes m_in.
		JsonReader reader = new JsonReader( new InputStreamReader( m_in, "UTF-8" ) );
        // Keep a copy of the current areas; it is restored after parsing
		ArrayList<GraphSettings> oldAreas = null;
        // A shallow copy is taken, so the GraphSettings objects themselves are shared with the current
        // list.
        if (m_areas != null) {
        	oldAreas = new ArrayList<GraphSettings>(m_areas);
        }
		
        // readHeader may replace m_areas with the areas just read, and the loop below reads from
        // that replaced field.
        boolean ret = readHeader( reader );
        reader.close();
        
        if ( ret ) {
            // A new list on each call, replacing any shapes from an earlier call.
            m_shapes = new ArrayList<Shape>();
		
        	
            // Without "Areas" in the header, m_areas is still whatever it was before this call,
            // and a null list yields no shapes.
            for ( int i=0, l=( m_areas == null ? 0 : m_areas.size() ); i < l; ++i ) {
            	Shape shape = new Shape( 
            			m_areas.get( i ).values, 
            			m_areas.get( i ).shapeType, 
            			m_areas.get( i ).selection, 
            			m_areas.get( i ).step, 
            			m_areas.get( i ).offset, 
            			m_areas.get( i ).color );

                // An area whose selectable is -1 becomes a selected shape, and any other value becomes
                // unselected.
                if ( m_areas.get( i ).selectable != -1 ) {
            		shape.setSelected(false);
            	}
            	else {
            		shape.setSelected(true);
            	}
            	
                m_shapes.add( shape );
            }
        }
        
        // Puts back the saved copy, or null if there was none, so getAreas never returns the list
        // read during this call.
        m_areas = oldAreas;
        
        return ret;
	}
	
	/** Parse the whole graph description from the input.
	 * @return the result of parsing
	 * @throws IOException
	 */
	public boolean parse() throws IOException {
		// Unlike parseHeader and buildShapes, this reader is not closed, so m_in stays open after
		// parsing.
		return parseGraph( new JsonReader( new InputStreamReader( m_in, "UTF-8" ) ) );
	}

	/** Read the header: areas, infowindow target, ck, ckey and tks.
	 * @return the result of reading the header
	 * @throws IOException
	 */
	public boolean parseHeader() throws IOException {
		// Reads only the header members, not the units, formats or body areas, and leaves the
		// render state unchanged.
		JsonReader reader = new JsonReader( new InputStreamReader( m_in, "UTF-8" ) );
		boolean ret = readHeader( reader );
		// Closing the reader closes m_in as well.
		reader.close();
		
		return ret;
	}
}
