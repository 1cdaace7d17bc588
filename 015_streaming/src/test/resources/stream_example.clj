;; Example host: loads the JSON streaming namespace and streams two rows in each of its formats to stdout.
(require '[metabase.query-processor.streaming.interface :as qp.si]
         'metabase.query-processor.streaming.json)

(doseq [export-format [:json :api]]
  (prn export-format (qp.si/stream-options export-format "example"))
  (let [cols   [{:name "id"} {:name "name"}]
        writer (qp.si/streaming-results-writer export-format System/out)]
    (qp.si/begin! writer {:cols cols})
    (qp.si/write-row! writer [1 "Ada"])
    (qp.si/write-row! writer [2 "Grace"])
    (qp.si/finish! writer {:data {:cols cols} :row_count 2 :status :completed})
    (println)))
