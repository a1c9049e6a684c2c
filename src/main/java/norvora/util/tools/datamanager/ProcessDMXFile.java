package norvora.util.tools.datamanager;

import org.jdom2.Attribute;
import org.jdom2.JDOMException;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import norvora.util.exception.LocalisableString;
import norvora.util.message.INFRASTRUCTURE;
import norvora.util.resources.Configuration;
import norvora.util.resources.DatabaseShortname;
import norvora.util.resources.Locale;
import norvora.util.resources.StringUtil;
import norvora.util.resources.Trace;
import norvora.util.resources.XMLParserCache;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.tools.ant.BuildException;

/**
 * Turns one DMX file into an INSERT statement per output row, and for LOB columns adds "table"
 * elements under the LOB tag; rows are matched to columns by position.
 */
class ProcessDMXFile extends DataManager {

  // ___________________________________________________________________________
  /* Exception constants for processing the DMX file */
  private static final String kNotWellFormedError = " is not well-formed"; //$NON-NLS-1$

  private static final String kDmxProcessingError = " dmx processing error"; //$NON-NLS-1$

  private static final String kProcessingError = " when processing row num "; //$NON-NLS-1$

  private static final String kProcessingError1 = " and attribute "; //$NON-NLS-1$

  private static final String kProcessingError2 = " with value "; //$NON-NLS-1$

  private static final String kWarning = "Warning: "; //$NON-NLS-1$

  private static final String kOrderPrefixWarning = " - the order of the <attribute> '"; //$NON-NLS-1$

  private static final String kOrderSuffixWarning = "' does not match the order in the <column> list where the following <attribute> is expected - '"; //$NON-NLS-1$

  private static final String kColumnSizeAndRowSizeDontMatch = " - the amount of the <attribute> elements for a <row> do not match the number of the <column> elements defined."; //$NON-NLS-1$

  /**
   * Shared by every instance, not just this file; it is replaced at the start of each row and
   * after each LOB column, so one element never collects two LOB columns' data.
   */
  private static Element stTableNameAttributeTag;

  // ___________________________________________________________________________
  // String buffer to hold the SQL statement values
  private StringBuffer values = new StringBuffer();

  private File dmxFile;

  /** Table being processed in the dmx file */
  private String tableName = ""; //$NON-NLS-1$

  /**
   * Handle the passed in DMX file
   *
   * @param fileName
   *          the name of the DMX file to handle
   */
  public void handleDMXFile(File fileName) {

    // Counts every row element from 1, including rows later skipped for "remove" or "locales", so
    // the number in an error message matches the row's position in the file.
    int currentRowIndicator = 0; /*
                                  * used to identify the row that the process
                                  * stopped on if there is an error
                                  */

    String rowAttribValue = null; /*
									 * used to contain value for the current
									 * processing entry
									 */

    String rowAttribName = null; /*
								  * used to contain name for the current
								  * processing entry
								  */

    try {
      this.dmxFile = fileName;

      // External DTDs are refused, so a DMX file cannot pull in outside entity content.
      final SAXBuilder builder = XMLParserCache.getSAXBuilderDisallowAllDTD();

      final Document doc = builder.build(this.dmxFile);
      final Element root = doc.getRootElement();

      // Create the list of columns
      final List<Element> columns = root.getChildren("column"); //$NON-NLS-1$
      final Iterator<Element> columnsIterator = columns.iterator();
      // A file with no column elements writes nothing and never reads the table name.
      if (!columnsIterator.hasNext()) { // If there are no columns return
        return;
      }

      final List<String> columnTypes = new ArrayList<String>();

      // The root must carry a name attribute; this is the value later written into each LOB table
      // element.
      this.tableName = root.getAttribute("name").getValue(); //$NON-NLS-1$

      // Construct the static statement (ie INSERT INTO xxx (col1,col2,col3)
      // VALUES (
      final StringBuffer statement = createStatement(this.tableName);

      final ArrayList<String> columnList = createColumnList(statement,
          columnTypes, columns);

      statement.append(") VALUES ("); //$NON-NLS-1$

      // Generate a row for each Row element in the xml
      final List<Element> rows = root.getChildren("row"); //$NON-NLS-1$
      final Iterator<Element> rowsIterator = rows.iterator();
      // Numbers CLOB placeholders across the whole file and is never reset per row; the third CLOB
      // value in the file gets "norvora-lob-insert-internal:2".
      int count = 0;

      while (rowsIterator.hasNext()) {
        currentRowIndicator++;

        // Read again for every row, so an unsupported but valid locale logs its warning once per
        // row; the "en" fallback applies only after both checks have seen the raw property value.
        String dmxLocale = Configuration.getProperty("norvora.dmx.locale"); //$NON-NLS-1$
        if (!Locale.isSupportedLocale(dmxLocale)) {
          if (!Locale.isValidLocale(dmxLocale)) {
            throw (new BuildException(
                "The locale '" + dmxLocale + "' specified for the '" //$NON-NLS-1$ //$NON-NLS-2$
                    + "norvora.dmx.locale" //$NON-NLS-1$
                    + "' property is incorrect. Please set this to a valid locale.")); //$NON-NLS-1$
          } else {
            final LocalisableString warningText = new LocalisableString(
                INFRASTRUCTURE.TAB_CONFIG_PROPERTY_LOCALE_WARNING);
            warningText.arg(dmxLocale);
            warningText.arg(fileName.getName());
            Trace.kTopLevelLogger.warn(warningText);
          }
        }
        if (dmxLocale == null) {
          dmxLocale = "en"; //$NON-NLS-1$
        }

        stTableNameAttributeTag = new Element("table");

        final Element row = rowsIterator.next();
        final List<Element> rowChildren = row.getChildren("attribute"); //$NON-NLS-1$

        final Attribute rowLocalesAttribute = row.getAttribute("locales"); //$NON-NLS-1$
        final Attribute rowRemoveAttribute = row.getAttribute("remove"); //$NON-NLS-1$

        // Only output rows that do not have the remove attribute set to true.
        if (rowRemoveAttribute == null
            || !rowRemoveAttribute.getValue().equalsIgnoreCase("true")) { //$NON-NLS-1$

          // We want to check that the current locale satisfies the rows locale
          // attribute
          if (rowLocalesAttribute != null) {
            // Entries are compared exactly with no trimming: with "en, fr" a locale of "fr" does
            // not match " fr". "en_US" in the list does not match a locale of "en".
            final String[] localeList = rowLocalesAttribute.getValue().split(
                ",");
            boolean localeFound = false;

            for (final String locale : localeList) {
              if (locale.equals(dmxLocale)) {
                localeFound = true;
                break;
              }
            }
            // attribute locale does not match the specified dmx locale
            // therefore don't output this row
            if (!localeFound) {
              // Skips to the next row element; the row has already been counted in
              // currentRowIndicator.
              continue;
            }
          }
          final Iterator<Element> rowAttributesIterator = rowChildren.iterator();

          // Reset per row; the INSERT prefix in statement is reused unchanged for every row.
          this.values = new StringBuffer();

          int columnTypeIterator = 0;

          final List<String> columnValues = new ArrayList<String>();

          final List<String> columnEncodeTypes = new ArrayList<String>();

          // rowList holds the column values for a row
          final String[] rowList = new String[columnList.size()];

          // Throws unless the row has exactly one attribute per column. This keeps columnTypes.get
          // and rowList[...] below in range.
          validateSameColumnSameRows(this.dmxFile, columns, rowChildren);

          // for each row, for each column / column type
          while (rowAttributesIterator.hasNext()) {
            final Element rowAttribute = rowAttributesIterator.next();
            // The type comes from the column at the same position, whatever the attribute's name
            // is; a name mismatch only produces a warning.
            final String currentType = columnTypes.get(columnTypeIterator);
            final String trueRowName = rowAttribute.getAttributeValue("name");
            final List<Element> attributeValues = rowAttribute
                .getChildren("value"); //$NON-NLS-1$
            final Iterator<Element> attributeValueIterator = attributeValues
                .iterator();

            String trueValue = ""; //$NON-NLS-1$
            ResultDetails valueResult = null;
            boolean partialMatch = false;

            // zero or several values to handle
            if (attributeValues.size() != 1) {
              // look for an exact match first
              while (attributeValueIterator.hasNext()) {
                // Other-locale values come back as "". With no non-empty exact match, trueValue
                // ends as the last unlocalised value seen before the first partial match, or that
                // partial match itself. Example for en_US: [none "A", en "C", none "D"] gives "C";
                // [none "A", none "D"] gives "D".
                final Element attributeValue = attributeValueIterator.next();
                valueResult = getTrueValueForLocaleElement(attributeValue,
                    dmxLocale);

                // we get an exact match straightaway
                if ((!valueResult.getValue().equals(""))
                    && (valueResult.getExactMatch())) {
                  trueValue = valueResult.getValue();
                  break;
                }

                // Ensure that the first value we get (if there is no exact
                // match) is the one we use in case it turns out there isn't a
                // partial match
                // If we don't do this and we get garbage in the first row, we
                // will never use this garbage!
                if (!valueResult.getValue().equals("") && !partialMatch) {
                  trueValue = valueResult.getValue();
                }

                // we want a partial match if we can in order to save it as the
                // last chance value if there is no exact match.
                if (valueResult.getPartialMatch()) {
                  partialMatch = valueResult.getPartialMatch();
                }
              }
            } else { // we may just have locale corresponding
              // to one of the attribute values

              trueValue = getTrueValueForLocaleElement(
                  attributeValues.get(0), dmxLocale).getValue();

            }
            // This temporary variable allows information to be extracted in the
            // event of an exception being thrown.
            rowAttribValue = trueValue;
            // Kept outside the loop only so the RuntimeException handler can report the attribute
            // that failed.
            rowAttribName = trueRowName;

            String result;
            result = handleValue(trueValue, currentType);

            // For a BLOB, handleValue gives the NULL literal for the SQL. The file path kept in
            // columnValues has its surrounding quotes removed for the LOB element.
            if (currentType.equalsIgnoreCase("blob")) {
              // deal with the situation when multi-line string is inputted
              String textValue = handleTextValue(trueValue);

              // remove single quote around the string for LobGenerator
              // see handleTextValue
              if (textValue.charAt(0) == '\'') {
                // Only the first character is checked; the last character is dropped on the
                // assumption that handleTextValue quoted both ends.
                textValue = textValue.substring(1, textValue.length() - 1);
              }
              columnValues.add(textValue);

            } else if (currentType.equalsIgnoreCase("clob")) {
              // deal with the situation when multi-line string is inputted
              String textValue = handleTextValue(trueValue);

              // remove single quote around the string for LobGenerator
              // see handleTextValue
              if (textValue.charAt(0) == '\'') {
                textValue = textValue.substring(1, textValue.length() - 1);
              }
              columnValues.add(textValue);

              // Insert temporary value for CLOB insertion.
              result = "'norvora-lob-insert-internal:" + count + '\'';
              count++;
            } else {
              columnValues.add(result);
            }
            // May be null; the column-level encoding is tried later if so.
            columnEncodeTypes.add(rowAttribute.getAttributeValue("encoding"));

            // Compared exactly, so "TRUE" does not turn the order check on.
            if (getValidateDMXFile().equals("true")) {
              // checks that the attribute order matches the column order
              validateAttributeOrder(this.dmxFile, columnTypeIterator,
                  trueRowName, columnList);
            }

            // Store the SQL value for this column
            rowList[columnTypeIterator] = result;
            columnTypeIterator++;
          }
          // for each column
          for (int i = 0; i < rowList.length; i++) {
            if (i != 0) {
              this.values.append(", "); //$NON-NLS-1$
            }
            this.values.append(rowList[i]);
          }
          this.values.append(");"); //$NON-NLS-1$
          // write out the statement
          getOutputSQLStream().write(
              statement.toString() + this.values.toString());
          getOutputSQLStream().newLine();

          // checking conditions for lob insertion
          final Iterator<Element> columnIterator = columns.iterator();
          int columnCount = 0;
          while (columnIterator.hasNext()) {
            final Element column = columnIterator.next();
            final String field = column.getAttribute("name").getValue(); //$NON-NLS-1$
            final String type = columnTypes.get(columnCount);
            final String value = columnValues.get(columnCount);
            // for lob data types
            if (type.equalsIgnoreCase("blob")
                || type.equalsIgnoreCase("clob")) {
              // get the encoding from the row level first
              String encodingType = columnEncodeTypes.get(columnCount);
              // if not populated, check for an encoding at the column level
              if (StringUtil.isNullOrEmpty(encodingType)) {
                // Row-level encoding wins; the column's encoding attribute is used only when the
                // row gives none.
                encodingType = !StringUtil.isNullOrEmpty(column
                    .getAttributeValue("encoding")) ? column
                        .getAttributeValue("encoding") : encodingType;
              }

              handleLobs(value, type, field, encodingType);

              // Adds parameters to the same element that handleLobs has just filled; it must
              // follow handleLobs so the element already holds the LOB attributes.
              generateLobParameters(columns, columnTypes, columnValues);

              // Create a new table element since the previous one has been
              // added to the LOB tag in handleLobs
              stTableNameAttributeTag = new Element("table");
            }

            columnCount++;
          }

        }

      }

    } catch (final IOException e) {
      // Thrown from a catch clause, so it is not wrapped again by the RuntimeException handler
      // below.
      throw (new BuildException(this.dmxFile.getPath() + kNotWellFormedError
          + e.getMessage(), e));
    } catch (final JDOMException e) {
      throw (new BuildException(this.dmxFile.getPath() + kNotWellFormedError
          + e.getMessage(), e));
    } catch (final RuntimeException e) {
      // append parsing information to help in tracking down the source of
      // the problem
      throw new RuntimeException(
          this.dmxFile.getPath() + kDmxProcessingError + kProcessingError
              + currentRowIndicator + kProcessingError1 + rowAttribName
              + kProcessingError2 + rowAttribValue,
          e);
    }
  }

  /**
   * Validate the passed in DMX file
   *
   * @param dmxfile
   *          the name of the DMX file to validate
   */
  public void validateDMXFile(File dmxfile) {

    // Checks the same structure as handleDMXFile without writing SQL. Every row is checked,
    // including removed or locale-filtered ones, and the order warning is not gated by
    // getValidateDMXFile.
    try {
      final SAXBuilder builder = XMLParserCache.getSAXBuilderDisallowAllDTD();
      final Document doc = builder.build(dmxfile);
      final Element root = doc.getRootElement();

      // Create the list of columns
      final List<Element> columns = root.getChildren("column"); //$NON-NLS-1$
      final Iterator<Element> columnsIterator = columns.iterator();
      if (!columnsIterator.hasNext()) { // If there are no columns return
        return;
      }

      final List<String> columnTypes = new ArrayList<String>();

      final String tablename = root.getAttribute("name").getValue(); //$NON-NLS-1$

      // The statement is built only so createColumnList can fill columnTypes and columnList; it is
      // never written.
      final StringBuffer statement = createStatement(tablename);

      final ArrayList<String> columnList = createColumnList(statement,
          columnTypes, columns);

      // Generate a row for each Row element in the xml
      final List<Element> rows = root.getChildren("row"); //$NON-NLS-1$
      final Iterator<Element> rowsIterator = rows.iterator();
      while (rowsIterator.hasNext()) {

        final Element row = rowsIterator.next();
        final List<Element> rowChildren = row.getChildren("attribute"); //$NON-NLS-1$
        final Iterator<Element> rowAttributesIterator = rowChildren.iterator();
        int columnTypeIterator = 0;

        validateSameColumnSameRows(dmxfile, columns, rowChildren);

        // for each row, for each column / column type
        while (rowAttributesIterator.hasNext()) {
          final Element rowAttribute = rowAttributesIterator.next();
          final String trueRowName = rowAttribute.getAttributeValue("name");

          validateAttributeOrder(dmxfile, columnTypeIterator, trueRowName,
              columnList);
          columnTypeIterator++;
        }
      }
    } catch (final JDOMException | IOException e) {
      throw (new BuildException(dmxfile.getPath() + kNotWellFormedError
          + e.getMessage(), e));
    }
  }

  /**
   * Validates that the number of columns match the rows
   *
   * @param dmxfile
   *          the name of the DMX file
   * @param columns
   *          the list of columns for the file
   * @param rowChildren
   *          the list of row enties for the file
   */
  private void validateSameColumnSameRows(File dmxfile,
      final List<Element> columns, final List<Element> rowChildren) {
    // A fatal error: a row with a missing or extra attribute stops processing of the file.
    if (columns.size() != rowChildren.size()) {
      throw new BuildException(dmxfile.getPath()
          + kColumnSizeAndRowSizeDontMatch);
    }
  }

  /**
   * Warns if the attribute name does not match the column expected at its
   * position
   *
   * @param dmxfile
   *          the name of the DMX file
   * @param columnTypeIterator
   *          the position of the current attribute
   * @param trueRowName
   *          the name of the current attribute
   * @param columnList
   *          the list of columns being processed
   */
  private void validateAttributeOrder(File dmxfile, int columnTypeIterator,
      String trueRowName, ArrayList<String> columnList) {
    // A warning only, compared case-insensitively; the index is in range because
    // validateSameColumnSameRows has already matched the counts.
    if (!columnList.get(columnTypeIterator).equalsIgnoreCase(trueRowName)) {
      System.out.println(kWarning + dmxfile.getPath() + kOrderPrefixWarning
          + trueRowName + kOrderSuffixWarning
          + columnList.get(columnTypeIterator) + "'.");
    }
  }

  /**
   * Create the initial part of the statement
   *
   * @param tablename
   *          the table name
   * @return the string containing the first section of the sql statement
   */
  private StringBuffer createStatement(final String tablename) {

    // E.g. table "T" gives "INSERT INTO T ("; the caller appends the columns and ") VALUES (".
    final StringBuffer statement = new StringBuffer();

    statement.append("INSERT INTO "); //$NON-NLS-1$
    statement.append(DatabaseShortname.shorten(tablename)).append(
        " ("); //$NON-NLS-1$
    return statement;
  }

  /**
   * An inner static class contain details of a value for an element in a dmx
   * file.
   *
   */

  private static class ResultDetails {

    // The true value for the attribute
    private String value;

    // Indicator as to the accuracy of the match
    private boolean exactMatch;

    private boolean partialMatch;

    ResultDetails(final String value, final boolean exactMatch) {
      this.value = value;
      this.exactMatch = exactMatch;
    }

    String getValue() {
      return this.value;
    }

    void setValue(final String value) {
      this.value = value;
    }

    boolean getExactMatch() {
      return this.exactMatch;
    }

    void setExactMatch(final boolean exactMatch) {
      this.exactMatch = exactMatch;
    }

    boolean getPartialMatch() {
      return this.partialMatch;
    }

    void setPartialMatch(final boolean partialMatch) {
      this.partialMatch = partialMatch;
    }
  }

  /**
   * Returns the true value for the appropriate region and language from a value
   * attribute in the dmx file.
   *
   * @param attributeValue
   *          the element containing the current value
   * @param dmxLocale
   *          the current locale to be used
   *
   * @return The object containing the appropriate value.
   */

  private ResultDetails getTrueValueForLocaleElement(
      final Element attributeValue, final String dmxLocale) {
    // The result is built with defaults first; only the three branches below change it.
    String trueValue = ""; //$NON-NLS-1$
    boolean exactMatch = false;
    boolean partialMatch = false;
    final ResultDetails result = new ResultDetails(trueValue, exactMatch);

    final String languageValue = attributeValue.getAttributeValue("language");
    final String countryValue = attributeValue.getAttributeValue("country");
    String actualLocale = "";

    // Put together the locale string from the components
    if ((languageValue != null) && !(languageValue.equals("")) && //$NON-NLS-1$
        (countryValue != null) && !(countryValue.equals(""))) { //$NON-NLS-1$
      // language "en", country "US" gives "en_US". A country without a language leaves the locale
      // empty, so the value counts as unlocalised.
      actualLocale = languageValue + "_" + countryValue; //$NON-NLS-1$
    } // country value missing but language one exists
    else if (((languageValue != null) && !(languageValue.equals(""))) && //$NON-NLS-1$
        ((countryValue == null) || (countryValue.equals("")))) { //$NON-NLS-1$
      actualLocale = languageValue;
    }
    // Assign the value according to the locale. If there is no locale
    // then it is always used as the value. If there is an exact locale
    // match then the value is used. If the region is different but
    // the language matches then it is used, in case it is not
    // overridden later by an exact match.
    if (actualLocale.equals("")) { //$NON-NLS-1$
      // An unlocalised value is returned as non-empty text but is neither an exact nor a partial
      // match.
      trueValue = attributeValue.getText();
    } else if (actualLocale.equals(dmxLocale)) {
      exactMatch = true;
      trueValue = attributeValue.getText();
    } // TODO Could do with coding for a non-specific language
    // value e.g. "en_US" and "en" combined. This is especially pertinent
    // for a requested locale like "en_US_POSIX". There is no value for
    // this locale""en_US_POSIX" so the value for "en_US" should be used.
    else if ((dmxLocale.lastIndexOf("_") > 0)
        && actualLocale.equals(dmxLocale.substring(0,
            dmxLocale.lastIndexOf("_")))) { //$NON-NLS-1$
      // Only the part after the last underscore is dropped: "en_US" partly matches "en",
      // "en_US_POSIX" partly matches "en_US". A locale of "en" never partly matches an "en_US"
      // value.
      exactMatch = false;
      partialMatch = true;
      trueValue = attributeValue.getText();
    }

    // If either an exact or non-specific match happens the appropriate values
    // are set.
    result.setExactMatch(exactMatch);
    result.setValue(trueValue);
    result.setPartialMatch(partialMatch);

    return result;
  }

  /**
   * Create the middle part of the statement (after the table name and before
   * the start of the values)
   *
   * @return the list of column names
   */
  private ArrayList<String> createColumnList(final StringBuffer statement,
      final List<String> columnTypes, final List<Element> columns) {
    String columnName;
    String nameValue;
    boolean needSQLDelimiter = false;
    final ArrayList<String> columnList = new ArrayList<String>();

    // columnTypes and columnList are filled in column order, so index i in both refers to the same
    // column.
    final Iterator<Element> columnsIterator = columns.iterator();
    // process each column
    while (columnsIterator.hasNext()) {
      final Element column = columnsIterator.next();

      // If required put in the delimiter
      if (needSQLDelimiter) {
        statement.append(", "); //$NON-NLS-1$
      }

      /*
       * This if block will catch LONG VARCHAR columns and create
       * the value for the File data processor to know to use getLongString to
       * retrieve the row from zOS
       */
      if ("ZOS" //$NON-NLS-1$
          .equalsIgnoreCase(getDbtype())
          && (column.getAttribute("type").getValue().equalsIgnoreCase("text")) && this.isLongString( //$NON-NLS-1$ //$NON-NLS-2$
          this.tableName,
          column.getAttribute("name").getValue())) {
        // On ZOS, text columns that isLongString reports for this.tableName become "long_text".
        // handleValue quotes these like text, and they are left out of the LOB parameters.
        columnTypes.add("long_text");
      } else {
        columnTypes.add(column.getAttribute("type").getValue());
      }

      // Get the column name
      columnName = column.getAttribute("name").getValue(); //$NON-NLS-1$

      // If required module shorten the names
      statement.append(DatabaseShortname.shorten(columnName));

      // Add to the list that contains the column names
      nameValue = column.getAttribute("name").getValue();
      columnList.add(nameValue);

      // Turn the delimiter on
      needSQLDelimiter = true;
    }
    return columnList;

  }

  /**
   * Returns the string for a value based on the column type
   *
   * @param value
   *          the value string
   * @param currentType
   *          the type of the current element
   * @return the formatted value string
   */
  private String handleValue(final String value, final String currentType) {
    // An empty value becomes NULL for every type, before any type-specific handling.
    if (value.length() == 0) {
      return SQLProcessor.getInstance().handleNull();
    }
    if (currentType.equalsIgnoreCase("text")) { //$NON-NLS-1$
      return handleTextValue(value);
    } else if (currentType.equalsIgnoreCase("long_text")) { //$NON-NLS-1$
      return handleTextValue(value);
    } else if (currentType.equalsIgnoreCase("date")) { //$NON-NLS-1$
      return SQLProcessor.getInstance().handleDate(value);
    } else if (currentType.equalsIgnoreCase("timestamp")) { //$NON-NLS-1$
      return SQLProcessor.getInstance().handleTimeStamp(value);
    } else if (currentType.equalsIgnoreCase("clob")) { //$NON-NLS-1$
      // The caller replaces this with the numbered CLOB marker.
      return SQLProcessor.getInstance().handleText(""); // empty string //$NON-NLS-1$
    } else if (currentType.equalsIgnoreCase("blob")) { //$NON-NLS-1$
      return SQLProcessor.getInstance().handleNull();
    } else if (currentType.equalsIgnoreCase("id")) { //$NON-NLS-1$
      return SQLProcessor.getInstance().handleID(value);
    } else if (currentType.equalsIgnoreCase("bool")) { //$NON-NLS-1$
      return SQLProcessor.getInstance().handleBool(value);
    }

    // Unknown types such as numbers are passed through verbatim, without quoting.
    return value;
  }

  /**
   * Handles LOB types occurred in the DMX file
   *
   * @param value
   *          the path of the lob file
   * @param type
   *          the type of the LOB
   * @param field
   *          the lob column name
   * @param encodingType
   *          The encoding used for CLOB types
   */
  private void handleLobs(final String value, final String type,
      final String field, final String encodingType) {

    // The table element is shared per row; it is recreated after being added below.
    stTableNameAttributeTag.setAttribute("tablename", this.tableName);
    stTableNameAttributeTag.setAttribute("lobtype", type);
    stTableNameAttributeTag.setAttribute("field", field);

    // For dmx files we need to take the value row level encoding attributes
    // first. If these are null/empty, then the column level encoding attribute
    // is picked up (if present)
    if ((type.equalsIgnoreCase("clob"))
        && !(StringUtil.isNullOrEmpty(encodingType))) {
      // Check the encodingType for validity
      Charset.forName(encodingType);
      // Set it on the Ant element
      stTableNameAttributeTag.setAttribute("encoding", encodingType);

    }

    if (value != null && !value.trim().equals("")) { //$NON-NLS-1$

      // The first character of the value is dropped and the rest appended to the DMX file's
      // directory: in /data, "./lob/a.txt" gives "/data/lob/a.txt".
      String lobFilePath = this.dmxFile.getParent() + value.substring(1);
      File lobFile = new File(lobFilePath);
      if (!lobFile.exists()) {

        // check if can find the Lob file in $(basedir)/components directory

        lobFilePath = getBasedir() + java.io.File.separatorChar + "components" //$NON-NLS-1$
            + java.io.File.separatorChar + value.substring(1);
        lobFile = new File(lobFilePath);
      }

      // Checking the validity of the lob file if
      // ////////////////////////////////////////
      // already not exists in $(basedir)/components directory.
      // /////////////////////////////////////////////////////

      if (!lobFile.exists()) {
        // When set to true, a missing file only prints a warning and its path is still recorded as
        // the locator.
        final boolean disableInvalidLobFileError = Configuration
            .getBooleanProperty("norvora.db.disableInvalidLobFileError"); //$NON-NLS-1$

        if (!disableInvalidLobFileError) {
          throw new BuildException("The " + lobFilePath
              + " is not a valid lob file location. The path specified in "
              + this.dmxFile.getPath() + " file should be verified.");
        } else {
          System.out.println("Warning : " + lobFilePath
              + " is not a valid lob file location. ");
        }
      }

      stTableNameAttributeTag.setAttribute("locator", lobFilePath);
    }

    else {
      // An empty value gives an empty locator.
      stTableNameAttributeTag.setAttribute("locator", "");

    }
    // /////////////////////////////////////////
    // Record the LOB attributes for processing
    // /////////////////////////////////////////
    getLobTag().addContent(stTableNameAttributeTag);
  }

  /**
   * Adds a parameter element for each non-LOB column to the current table
   * element
   *
   * @param columns
   *          the list of columns
   * @param types
   *          the types of the columns
   * @param values
   *          the values of the columns
   */
  private void generateLobParameters(final List<Element> columns,
      final List<String> types, final List<String> values) {
    String field;
    String type;
    String value;
    String lobValue;

    // checking conditions for lob insertion
    final Iterator<Element> columnIterator = columns.iterator();
    int columnCount = 0;
    while (columnIterator.hasNext()) {
      final Element column = columnIterator.next();
      field = column.getAttribute("name").getValue(); //$NON-NLS-1$
      type = types.get(columnCount);
      value = values.get(columnCount);
      if (!type.equalsIgnoreCase("blob") && !type.equalsIgnoreCase("clob")
          && !type.equalsIgnoreCase("long_text")) {
        // for rest of the data types
        final Element lobParameter = new Element("parameter");
        lobParameter.setAttribute("name", field);

        // This may look a little odd because we don't want the parameter value
        // set for the lob text to be surrounded
        // by an extra set of single-quotes.The reason for this is that the
        // LobGenerator class automatically adds
        // the single quotes but the handleTextValue() method already surrounds
        // the text with single quotes.
        lobValue = StringUtil.replace(value, "''", "'");

        // The length guard keeps a lone quote from being cut to nothing.
        if (lobValue.length() >= 2 && lobValue.charAt(0) == '\'') { // checks if
                                                                    // the value
                                                                    // is
                                                                    // surrounding
                                                                    // in
                                                                    // quotes;
                                                                    // if
                                                                    // required,
                                                                    // removes
                                                                    // them
          lobValue = lobValue.substring(1, lobValue.length() - 1);
        }
        lobParameter.setAttribute("value", lobValue);
        lobParameter.setAttribute("type", type);
        stTableNameAttributeTag.addContent(lobParameter);
      }
      columnCount++;
    }
  }

  /**
   * Handle text value inputs
   *
   * @param value
   *          the text value
   *
   * @return String the formatted string
   */
  private String handleTextValue(final String value) {
    // The two conditions below together just mean "a newline is present".
    final int newLineIndex = value.indexOf("\n");
    /* if the new line character exists */
    if (newLineIndex == 0 && value.length() > 0 || newLineIndex > 0) {
      final StringBuffer result = new StringBuffer();
      // StringTokenizer drops empty tokens, so blank lines and leading or trailing newlines
      // vanish: "a\n\nb" yields two lines.
      final StringTokenizer parser = new StringTokenizer(value, "\n");
      while (parser.hasMoreTokens()) {
        result.append(SQLProcessor.getInstance().handleText(
            parser.nextToken()));
        if (parser.hasMoreTokens()) {
          result.append(SQLProcessor.getInstance().getNewLineSeparator());
        }
      }
      // This is to handle the dollar quotes for the dollar sign characters, if
      // they exists
      if (result.toString().contains("$$")) {
        // Once "$$" appears anywhere, every "$" is doubled: "a$$b" becomes "a$$$$b". A lone "$"
        // with no "$$" in the text is left as it is.
        return result.toString().replace("$", "$$");
      } else {
        return result.toString();
      }
      /* if the new line character doesn't exist */
    } else {
      // This is to handle the dollar quotes for the dollar sign characters, if
      // they exists
      // This is a special case when there is only a single record/line in
      // consideration
      if (value.contains("$$")) {
        return SQLProcessor.getInstance().handleText(value.replace("$", "$$"));
      } else {
        // default flow - when there is only a single line and with no dollar
        // quotes for
        // the dollar sign characters
        return SQLProcessor.getInstance().handleText(value);
      }
    }
  }

}
