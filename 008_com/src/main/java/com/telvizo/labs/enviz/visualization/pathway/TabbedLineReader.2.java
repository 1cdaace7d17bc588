package com.telvizo.labs.enviz.visualization.pathway;
