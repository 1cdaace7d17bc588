(ns metabase.query-processor.streaming.interface
  "What each QP streaming response type (export format, such as `:json` or `:api`) provides: the options of the
  response that streams the results, and a writer that streams them to an `OutputStream`.")

(defmulti stream-options
  "Options of the response that streams results in `export-format`: a map with `:content-type` and, for a
  download named by `filename-prefix`, `:headers`."
  {:arglists '([export-format] [export-format filename-prefix])}
  (fn [export-format & _] export-format))

(defmulti streaming-results-writer
  "A `StreamingResultsWriter` that streams results in `export-format` to the `java.io.OutputStream` `os`."
  {:arglists '([export-format os])}
  (fn [export-format _] export-format))

(defprotocol StreamingResultsWriter
  "Streams query results: `begin!` once, `write-row!` for each row, then `finish!` once. Writers may implement it
  through their metadata."
  :extend-via-metadata true
  (begin! [writer initial-metadata]
    "Starts the results. `initial-metadata` has `:cols`, a map with the `:name` of each column, in row order.")
  (write-row! [writer row]
    "Writes `row`, its values in column order.")
  (finish! [writer final-metadata]
    "Ends the results and flushes the stream. `final-metadata` is the response without its rows: `:data` (with
    `:cols`) and the other top-level keys, such as `:row_count` and `:status`."))
