console.log("example-1");
